/*
 * Static helpers for six-byte addresses: parsing a 12-digit hex string into bytes, rendering bytes
 * as hex, testing an address's first byte or prefix, and a sleep used to pace packets.
 */
package app.net2;

import com.elviro.common.ByteUtil;

public class MacUtils {

	private static String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b",
			"c", "d", "e", "f" };

	public static final byte[] MAGIC_HEADER = { 1, 0, 94 };

	/**
	 * Only the first byte is inspected, and 0xFF there counts as broadcast.
	 */
	public static boolean isBroadcast(byte[] macAddress) {
		return (macAddress[0] == (byte) 255);
	}

	public static boolean hasMagicHeader(byte[] data) {
		// The address must start with the bytes 0x01 0x00 0x5E
		if (data[0] != 1) {
			return false;
		}
		if (ByteUtil.prefixEquals(data, MAGIC_HEADER, 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Parse a String from server. The expected string should be something like
	 * "00e07f422d00".
	 *
	 * @param macAddrstr
	 *             the hex string of the address
	 * @throws Exception
	 *             If invalid string is received.
	 * @return the six address bytes
	 */
	public static byte[] parseMacAddress(String macAddrstr) throws Exception {
		// Only the first 12 characters are read, so longer strings are accepted with the rest
		// ignored. Null or shorter input throws.
		if (macAddrstr != null && macAddrstr.length() >= 12) {
			byte[] addr = new byte[6];
			for (int i = 0; i < 6; i++) {
				String digitHex = macAddrstr.substring(i * 2, i * 2 + 2);
				Integer intVal = Integer.decode("0x" + digitHex);
				// A pair like "ff" decodes to 255, and byteValue wraps it to -1. A non-hex pair
				// makes decode throw NumberFormatException.
				addr[i] = intVal.byteValue();
			}
			return addr;
		} else {
			throw new Exception("the max string is error.the string is:/" + macAddrstr + "/");
		}
	}

	public static final void pause(int packetsPerSecond) {
		if (packetsPerSecond <= 0) {
			return;
		}
		// Uses integer division, e.g. 10 per second gives 105 ms, and above 1050 per second the
		// sleep is 0. Interruption is ignored.
		long timeout = 1050 / packetsPerSecond;
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException ex) {
		}
	}

	public static String bytesToHex(byte[] bytes) {
		return (new String(hexBytesOf(bytes))).toUpperCase();
	}

	private static void appendHexByte(StringBuffer buffer, byte start) {
		int i = start;
		// Maps a signed byte to 0..255 so both digit indexes stay in range, e.g. -1 becomes 255,
		// giving 15 and 15, "ff".
		if (i < 0) {
			i = (i + 256);
		}
		int a = i / 16;
		int b = (i) % 16;

		buffer.append(HEX_DIGITS[a]);
		buffer.append(HEX_DIGITS[b]);

	}

	public static byte[] hexBytesOf(byte[] bytes) {
		StringBuffer stringBuffer = new StringBuffer(bytes.length * 2);
		int i = 0;
		for (i = 0; i < bytes.length; i++) {
			appendHexByte(stringBuffer, bytes[i]);
		}
		return stringBuffer.toString().getBytes();
	}

	public static void selfTest(String[] agrs) {
		try {
			byte[] bytes = MacUtils.parseMacAddress("00ff70ba0910");
			System.out.println(MacUtils.bytesToHex(bytes));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
