/*
 * Compresses and decompresses UDP datagram payloads in place on a DatagramPacket with zlib
 * deflate. Each payload is marked with one flag byte (0 raw, 1 compressed), so decompress knows
 * whether to inflate or only strip the flag. compress and decompress each lock their own Deflater
 * or Inflater and reuse per-instance scratch buffers and length fields, so calls in one direction
 * are serialised on that object. The static switches enabled, useDictionary, noWrap and
 * useRingBuffer apply to every instance. compress also counts failed attempts, falls back to raw
 * sending, and periodically retries compression.
 */
package util.compress;

import com.elviro.common.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class Compressor {
	static private Logger logger = LogConfig.getLogger(Compressor.class);

	/**
	 * Flag byte values written before each payload; readFlag maps any other byte to FLAG_INVALID.
	 */
	public static final byte FLAG_RAW = (byte) 0;
	public static final byte FLAG_COMPRESSED = (byte) 1;
	public static final byte FLAG_INVALID = (byte) -1;
	/**
	 * Size of each scratch buffer and ring slot; because data starts at HEADER_LENGTH, at most
	 * 1592 bytes of deflated or inflated data fit in one call.
	 */
	public static final int BUFFER_SIZE = 1600;
	public static final byte[] RAW_PREFIX = new byte[] { FLAG_RAW };
	public static final byte[] COMPRESSED_PREFIX = new byte[] { FLAG_COMPRESSED };

	private static boolean enabled = true;
	private static boolean useDictionary = false;
	private static boolean noWrap = false;
	/**
	 * When true, the constructor allocates two rings of 1000 slots of 1600 bytes (3,200,000
	 * bytes), and packets point into reused slots instead of fresh clones.
	 */
	private static boolean useRingBuffer = false;

	private int compressRingSize = 1000;
	private int compressIndex = 0;
	private byte[][] compressRing = null;

	private int decompressRingSize = 1000;
	private int decompressIndex = 0;
	private byte[][] decompressRing = null;

	/**
	 * Preset dictionary used by both deflate and inflate, only while useDictionary is true; both
	 * ends need identical bytes.
	 */
	public static final byte[] DICTIONARY = "abc,abcdefghijklmnopqrstuvw,xyz,zhangsan,lisi".getBytes();
	private byte[] decompressBuffer = new byte[BUFFER_SIZE];
	private byte[] compressBuffer = new byte[BUFFER_SIZE];
	/**
	 * noWrap false produces zlib-wrapped streams with header and checksum, and the inflater is
	 * built with the same setting so the streams match.
	 */
	private Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, noWrap);

	private Inflater inflater = new Inflater(noWrap);

	/**
	 * Output is written from this offset so the flag can sit at HEADER_LENGTH - 1, directly before
	 * the data, and the packet can reference flag and payload as one slice.
	 */
	private static final int HEADER_LENGTH = 8;

	private int compressedLength = 0;
	private static final int PAYLOAD_OFFSET = HEADER_LENGTH;
	private int inflatedLength = 0;

	/**
	 * Mode bookkeeping for compress: the mode flips every toggleInterval packets without a
	 * success, and maxFailures failed attempts in a row switch to raw sending.
	 */
	private int toggleInterval = 10;
	private int packetCounter = 0;
	private int failureCount = 0;
	private int maxFailures = 10;
	private int compressMode = 1;

	public Compressor() {
		if (logger.isDebugEnabled()) {
			logger.debug("Create CleverCompress object:" + this);
		}

		if (useRingBuffer) {
			compressRing = new byte[compressRingSize][BUFFER_SIZE];
			decompressRing = new byte[decompressRingSize][BUFFER_SIZE];
		}
	}

	/**
	 * Precondition: offset is a valid index into data. The flag comes back as an int, so
	 * FLAG_INVALID is returned as -1.
	 */
	public static int readFlag(byte[] data, int offset) {
		if (data[offset] == FLAG_RAW) {
			return FLAG_RAW;
		} else if (data[offset] == FLAG_COMPRESSED) {
			return FLAG_COMPRESSED;
		} else {
			return FLAG_INVALID;
		}
	}

	/**
	 * Reverses compress by reading the flag at the packet's offset: flagged payloads are inflated,
	 * and any other flag only has its byte dropped. It always returns true; a payload that fails
	 * to inflate is logged and leaves the packet with length 0.
	 */
	public boolean decompress(DatagramPacket p) throws IOException {
		int offset = p.getOffset();
		int length = p.getLength();
		byte[] data = p.getData();

		if (readFlag(data, offset) == FLAG_COMPRESSED) {
			synchronized (inflater) {
				// reset is needed because the same Inflater serves every packet. setInput skips
				// the flag byte, so a 60-byte packet gives 59 bytes of compressed input.
				inflater.reset();
				inflater.setInput(data, offset + 1, length - 1);
				try {

					inflatedLength = inflater.inflate(decompressBuffer, HEADER_LENGTH,
							decompressBuffer.length - HEADER_LENGTH);
					// With a preset dictionary, the first inflate returns 0 and needsDictionary is
					// true; after setDictionary, the second call produces the data.
					if (useDictionary) {
						if (inflatedLength == 0 && inflater.needsDictionary()) {
							inflater.setDictionary(DICTIONARY);
							inflatedLength = inflater.inflate(decompressBuffer, HEADER_LENGTH,
									decompressBuffer.length - HEADER_LENGTH);
						}
					}
				} catch (DataFormatException e) {
					inflatedLength = 0;
					logger.error(e, e);
				}

				if (!useRingBuffer) {
					// The clone keeps the packet's bytes apart from decompressBuffer, which the
					// next call overwrites.
					p.setData(decompressBuffer.clone(), PAYLOAD_OFFSET, inflatedLength);
				} else {
					// A ring slot is reused after 1000 further packets, so the packet's data must
					// be consumed before then.
					System.arraycopy(decompressBuffer, PAYLOAD_OFFSET, decompressRing[decompressIndex], PAYLOAD_OFFSET,
							inflatedLength);
					p.setData(decompressRing[decompressIndex], PAYLOAD_OFFSET, inflatedLength);
					// next :go around?
					decompressIndex++;
					if (decompressIndex >= decompressRingSize) {
						decompressIndex = 0;
					}
				}
			}
		} else {
			// The payload is copied and the view starts one byte later, which drops the flag.
			p.setData(data.clone(), offset + 1, length - 1);
		}
		return true;
	}

	/**
	 * Prefixes the payload with a flag byte and, when worthwhile, replaces it with its deflated
	 * form. Returns true only when the packet now carries compressed data.
	 */
	public boolean compress(DatagramPacket p) throws IOException {
		int offset = p.getOffset();
		int length = p.getLength();
		byte[] data = p.getData();

		boolean result = false;
		// Payloads under 100 bytes (0x64), or any payload while compression is disabled, skip
		// deflate. If a free byte precedes the payload (offset > 0), the flag is written there in
		// the caller's array; otherwise a new array with the flag prepended is built.
		if (!enabled || length < 0x64) {
			// prepend the raw flag byte
			if (offset > 0) {
				data[offset - 1] = 0;
				p.setData(data, offset - 1, length + 1);
			} else {
				byte[] prefixedData = ByteUtil.concatSlices(RAW_PREFIX, 0, 1, data, offset, length);
				p.setData(prefixedData);
				p.setLength(prefixedData.length);
			}
			return false;
		}

		synchronized (deflater) {
			compressedLength = 0;
			if (logger.isDebugEnabled()) {
			}
			// Example: after 9 packets without a success, the 10th flips the mode. If the mode was
			// 1, that packet is sent raw, and the raw path sets the mode back to 1 unless
			// maxFailures has been reached.
			packetCounter++;
			if (packetCounter >= toggleInterval) {
				packetCounter = 0;
				if (compressMode == 0) {
					// switch raw mode to compress mode
					compressMode = 1;
				} else {
					// swich compress mode to raw mode
					compressMode = 0;
				}
			}

			if (compressMode == 1) {
				if (logger.isDebugEnabled()) {
				}
				if (logger.isDebugEnabled()) {
				}
				deflater.reset();
				if (useDictionary) {
					deflater.setDictionary(DICTIONARY);
				}
				deflater.setInput(data, offset, length);
				if (logger.isDebugEnabled()) {
				}
				// finish marks all input as supplied, so a single deflate call can produce the
				// complete stream.
				deflater.finish();
				if (logger.isDebugEnabled()) {
				}
				int resultLength = 0;
				compressedLength = deflater.deflate(compressBuffer, HEADER_LENGTH,
						compressBuffer.length - HEADER_LENGTH);
				if (logger.isDebugEnabled()) {
					logger.debug("try compress");
				}
			}
			// Output is kept only if it is non-empty, shorter than the input and complete;
			// finished() stays false when the 1592-byte area was too small. compressedLength was
			// zeroed above, so in raw mode this test fails.
			if (compressedLength != 0 && compressedLength < length && deflater.finished()) {
				result = true;
				if (!useRingBuffer) {
					// The flag goes in the byte just before the deflated data, and the clone stops
					// later calls from changing what this packet holds.
					compressBuffer[PAYLOAD_OFFSET - 1] = FLAG_COMPRESSED;
					p.setData(compressBuffer.clone(), PAYLOAD_OFFSET - 1, compressedLength + 1);
				} else {
					compressRing[compressIndex][PAYLOAD_OFFSET - 1] = FLAG_COMPRESSED;
					System.arraycopy(compressBuffer, PAYLOAD_OFFSET, compressRing[compressIndex], PAYLOAD_OFFSET,
							compressedLength);
					p.setData(compressRing[compressIndex], PAYLOAD_OFFSET - 1, compressedLength + 1);

					// next :go around?
					compressIndex++;
					if (compressIndex >= compressRingSize) {
						compressIndex = 0;
					}
				}
				// A success resets both the toggle counter and the failure count, so steadily
				// compressible traffic stays in mode 1.
				packetCounter = 0;

				if (logger.isDebugEnabled()) {
					logger.debug("recover zip mode");
					logger.debug("before zip:" + length + "  after zip:" + (compressedLength + 1));
				}
				compressMode = 1;
				failureCount = 0;
			} else {
				// Only real attempts (compressedLength > 0) count as failures; a packet sent raw
				// without trying leaves failureCount unchanged.
				if (compressedLength > 0) {
					failureCount++;
					if (failureCount >= maxFailures) {
						packetCounter = 0;
						if (logger.isDebugEnabled()) {
							logger.debug("recover unzip mode");
						}
					}
				}

				if (offset > 0) {
					data[offset - 1] = FLAG_RAW;
					p.setData(data, offset - 1, length + 1);
				} else {
					byte[] prefixedData = ByteUtil.concatSlices(RAW_PREFIX, 0, 1, data, offset, length);
					p.setData(prefixedData);
					p.setLength(prefixedData.length);
				}

				// failureCount stays at maxFailures until a success, so the mode stays 0 and only
				// the toggle retries compression. For example, after 10 failed attempts, one
				// packet in every 10 is tried.
				if (failureCount >= maxFailures) {
					compressMode = 0;
				} else {
					compressMode = 1;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("no compress");
				}

			}
			return result;
		}

	}

	public byte[] compress(byte[] data, int offset, int length) throws IOException {
		return null;
	}

	public byte[] decompress(byte[] data, int offset, int length)
			throws IOException {
		return null;
	}

	public static boolean getEnabled() {
		return enabled;
	}

	/**
	 * Changes the switch for every Compressor instance at once.
	 */
	public static void setEnabled(boolean enabled) {
		Compressor.enabled = enabled;
	}

	/**
	 * Builds a text payload of up to BUFFER_SIZE bytes and times 1000 round trips through the
	 * packet-based compress and decompress.
	 */
	public static void benchmark(String[] args) {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];

			String line = "abcdefghi,jklmnopqrstuvwx,yzabcdefghijklmnopq,rstuvwxyzabcdefghi";
			String content = "zhangsan,zs,zhangsan,zs,zhangsan,zs,zhangsan,zs";

			int i = 0;
			// Stops adding line once another copy could pass BUFFER_SIZE or after 100 copies, so
			// content never exceeds 1600 characters.
			while (i < 100) {
				if (content.length() > BUFFER_SIZE - line.length()) {
					break;
				} else {
					content += line;
				}
				i++;
			}

			long t1 = System.currentTimeMillis();
			Compressor cc = new Compressor();
			byte[] data = ByteUtil.concatAtOffset(COMPRESSED_PREFIX, content.getBytes(), HEADER_LENGTH);
			// The packet starts at HEADER_LENGTH, so compress finds a free byte before the payload
			// and writes its flag in place.
			DatagramPacket p = new DatagramPacket(data, HEADER_LENGTH, content.getBytes().length
					+ 1);
			final int rawLength = p.getLength();
			System.out.println("raw lenght:" + rawLength);

			// Each compress adds a flag byte and each decompress removes one, so the length should
			// equal rawLength after every round trip.
			for (int j = 0; j < 1000; j++) {
				cc.compress(p);
				cc.decompress(p);
				if (p.getLength() != rawLength) {
					System.out.println("failed 1");
					System.out.println("p.getLength():" + p.getLength());

					break;
				}
			}
			long t2 = System.currentTimeMillis();
			System.out.println(t2 - t1);
			System.out.println(new String(p.getData(), p.getOffset(), p.getLength()));

			byte[] result = null;
			long t3 = System.currentTimeMillis();
			for (int j = 0; j < 1000; j++) {
				byte[] packed = cc.compress(data, HEADER_LENGTH,
						content.getBytes().length + 1);

				result = cc.decompress(packed, 0, packed.length);
				if (result.length != rawLength) {
					System.out.println("failed 2");

					break;
				}
			}
			long t4 = System.currentTimeMillis();
			System.out.println(t4 - t3);
			System.out.println(new String(result));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
