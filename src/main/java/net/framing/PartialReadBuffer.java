package net.framing;

import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import app.net2.PacketQueue;

/**
 * Keeps the part of one frame (4-byte big-endian length + payload) that a read of a non-blocking
 * connection left unfinished, and finishes it from that connection on later reads.
 */
public class PartialReadBuffer {
	private final SocketChannel channel;
	private final ByteBuffer head = ByteBuffer.allocate(4);
	private ByteBuffer body = null;
	private boolean pending = false;

	public PartialReadBuffer(SocketChannel channel) {
		this.channel = channel;
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Saves what is left in src. expectedLength 0 means the length prefix itself is split;
	 * otherwise the prefix has been read and expectedLength is the payload size.
	 */
	public void saveRemain(ByteBuffer src, int expectedLength) {
		head.clear();
		body = null;
		if (expectedLength == 0) {
			head.put(src);
		} else {
			body = ByteBuffer.allocate(expectedLength);
			body.put(src);
		}
		pending = true;
	}

	/**
	 * Reads from the connection only what the split frame still lacks. When the frame is whole,
	 * its payload goes to packet (at its offset) and packet is offered to q. Bytes after the frame
	 * stay in the connection for the next read. buffer is not used: the frame is read in place.
	 */
	public void processRemain(ByteBuffer buffer, DatagramPacket packet, PacketQueue q) throws IOException {
		if (body == null) {
			if (channel.read(head) < 0) {
				throw new EOFException("connection closed inside a frame header");
			}
			if (head.hasRemaining()) {
				return;
			}
			head.flip();
			int length = head.getInt();
			if (length <= 0 || length > packet.getLength()) {
				throw new IOException("bad frame length:" + length);
			}
			body = ByteBuffer.allocate(length);
		}
		if (body.hasRemaining() && channel.read(body) < 0) {
			throw new EOFException("connection closed inside a frame");
		}
		if (body.hasRemaining()) {
			return;
		}
		body.flip();
		int length = body.remaining();
		body.get(packet.getData(), packet.getOffset(), length);
		packet.setLength(length);
		body = null;
		head.clear();
		pending = false;
		if (q.offer(packet) == 0) {
			q.wakeWaiter();
		}
	}
}
