/*
 * Wraps another PacketTransport so that each send returns only after the peer acknowledges it. The
 * constructor starts a daemon reader thread that reads the inner transport. On an acknowledgement
 * it clears that sequence number from the unacked set and wakes waiting senders. On data it
 * records the sequence number per peer, queues first-seen payloads for receive, and acknowledges
 * the datagram. close clears the open flag that the reader, send and receive loops all check.
 */
package com.elviro.common.net.rudp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import app.logging.LogConfig;
import com.elviro.common.ByteUtil;
import app.net2.PacketTransport;

/**
 * Reliable delivery over a datagram transport. Each datagram gets a 5-byte header (type, 32-bit
 * sequence number); the receiver acknowledges every data datagram and drops the ones it has
 * seen; send waits for the acknowledgement and retransmits a bounded number of times, then fails.
 */
public class SimpleReliableDatagramSocket implements PacketTransport {
	private static Logger log = LogConfig.getLogger(SimpleReliableDatagramSocket.class);
	private static final byte DATA = 1;
	private static final byte ACK = 2;
	private static final int HEADER = 5;
	static int retries = 8;
	static int ackTimeoutMs = 250;
	private static final int SEEN_PER_PEER = 4096;

	private final PacketTransport inner;
	/**
	 * Sequence numbers start at a random value and wrap on int overflow, so Integer.MAX_VALUE is
	 * followed by Integer.MIN_VALUE.
	 */
	private int nextSeq = new SecureRandom().nextInt();
	private final Set<Integer> unacked = new HashSet<Integer>();
	/**
	 * Keyed by "address:port", with insertion order kept so that eviction drops the oldest
	 * sequence number first.
	 */
	private final Map<String, LinkedHashSet<Integer>> seen = new HashMap<String, LinkedHashSet<Integer>>();
	/**
	 * Bounded to 1000 payloads; when it is full, offer fails instead of blocking the reader.
	 */
	private final LinkedBlockingQueue<DatagramPacket> received = new LinkedBlockingQueue<DatagramPacket>(1000);
	private volatile boolean open = true;

	public SimpleReliableDatagramSocket(PacketTransport inner) {
		this.inner = inner;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "Reliable datagram reader " + inner.getLocalPort());
		reader.setDaemon(true);
		reader.start();
	}

	private void readLoop() {
		byte[] buf = new byte[65536];
		while (open) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				inner.receive(in);
			} catch (IOException e) {
				if (open) {
					log.warn("receive failed: " + e);
				}
				continue;
			}
			// A datagram shorter than the header has no type and sequence number to read.
			if (in.getLength() < HEADER || in.getAddress() == null) {
				continue;
			}
			byte[] d = in.getData();
			int off = in.getOffset();
			int seq = ByteUtil.bytesToIntBigEndian(ByteUtil.copyRange(d, off + 1, 4));
			if (d[off] == ACK) {
				synchronized (unacked) {
					// remove is true only while a sender still waits on that number, so late or
					// repeated acknowledgements wake nobody.
					if (unacked.remove(seq)) {
						unacked.notifyAll();
					}
				}
			} else if (d[off] == DATA) {
				String peer = in.getAddress() + ":" + in.getPort();
				if (firstTime(peer, seq)) {
					byte[] payload = new byte[in.getLength() - HEADER];
					System.arraycopy(d, off + HEADER, payload, 0, payload.length);
					if (!received.offer(new DatagramPacket(payload, payload.length, in.getAddress(), in.getPort()))) {
						log.error("receive queue full, datagram dropped");
						// Forgetting the number and skipping the acknowledgement lets the sender's
						// retransmission be accepted as new.
						forget(peer, seq);
						continue;
					}
				}
				// Duplicates are acknowledged too, because the first acknowledgement may have been
				// lost.
				try {
					inner.send(new DatagramPacket(header(ACK, seq, 0), HEADER, in.getAddress(), in.getPort()));
				} catch (IOException e) {
					log.warn("acknowledgement failed: " + e);
				}
			}
		}
	}

	private synchronized boolean firstTime(String peer, int seq) {
		LinkedHashSet<Integer> s = seen.get(peer);
		if (s == null) {
			s = new LinkedHashSet<Integer>();
			seen.put(peer, s);
		}
		if (!s.add(seq)) {
			return false;
		}
		// At the 4097th number for one peer the oldest is evicted, so a retransmission older than
		// that would be delivered again.
		if (s.size() > SEEN_PER_PEER) {
			Iterator<Integer> it = s.iterator();
			it.next();
			it.remove();
		}
		return true;
	}

	private synchronized void forget(String peer, int seq) {
		LinkedHashSet<Integer> s = seen.get(peer);
		if (s != null) {
			s.remove(seq);
		}
	}

	/**
	 * Only the header bytes are set; the rest is room for the caller to copy the payload into.
	 */
	private static byte[] header(byte type, int seq, int payload) {
		byte[] b = new byte[HEADER + payload];
		b[0] = type;
		System.arraycopy(ByteUtil.intToBytesBigEndian(seq), 0, b, 1, 4);
		return b;
	}

	/** Returns once the peer has acknowledged; throws when it has not after the last retry. */
	public void send(DatagramPacket p) throws IOException {
		int seq;
		synchronized (this) {
			seq = nextSeq++;
		}
		byte[] b = header(DATA, seq, p.getLength());
		System.arraycopy(p.getData(), p.getOffset(), b, HEADER, p.getLength());
		DatagramPacket out = new DatagramPacket(b, b.length, p.getAddress(), p.getPort());
		synchronized (unacked) {
			unacked.add(seq);
			try {
				// With the defaults, 8 tries and 250 ms each, send gives up after about two
				// seconds.
				for (int i = 0; i < retries && open; i++) {
					inner.send(out);
					long end = System.currentTimeMillis() + ackTimeoutMs;
					long left;
					// Looping rechecks after wakeups meant for other sequence numbers, and
					// shortens each wait to the time left.
					while (unacked.contains(seq) && (left = end - System.currentTimeMillis()) > 0) {
						unacked.wait(left);
					}
					if (!unacked.contains(seq)) {
						return;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				// The number is removed whether send succeeded, timed out or was interrupted, so a
				// later acknowledgement matches nothing.
				unacked.remove(seq);
			}
		}
		// Reached after the last retry, after close, or after an interrupt.
		throw new IOException("no acknowledgement from " + p.getAddress() + "/" + p.getPort() + " after "
				+ retries + " tries");
	}

	/** Blocks until a datagram arrives; the payload is copied into p at its offset. */
	public void receive(DatagramPacket p) throws IOException {
		DatagramPacket in = null;
		try {
			// Polling every 500 ms lets close end a blocked receive within about half a second.
			while (in == null && open) {
				in = received.poll(500, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (in == null) {
			throw new SocketException("Socket closed");
		}
		// The payload is cut to p's length, so 1200 bytes into a 1024-byte packet gives 1024.
		int n = Math.min(in.getLength(), p.getLength());
		System.arraycopy(in.getData(), 0, p.getData(), p.getOffset(), n);
		p.setLength(n);
		p.setAddress(in.getAddress());
		p.setPort(in.getPort());
	}

	public void close() {
		// Clearing open before closing inner keeps the reader from logging the receive failure
		// that the close causes.
		open = false;
		inner.close();
	}

	public int getLocalPort() {
		return inner.getLocalPort();
	}

	public void closeConnection(InetAddress address, int port) throws IOException {
		inner.closeConnection(address, port);
	}
}
