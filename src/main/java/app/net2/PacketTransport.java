/*
 * Contract for a datagram-style transport: blocking packet receive and send, shutdown, local port
 * lookup, and dropping the connection to one peer.
 */
package app.net2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public interface PacketTransport {
	void receive(DatagramPacket packet) throws IOException;

	void send(DatagramPacket packet) throws IOException;

	void close();

	int getLocalPort();

	void closeConnection(InetAddress inetAddress, int port) throws IOException;
}
