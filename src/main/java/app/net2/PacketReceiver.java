/*
 * Waits for one datagram on UDP port 5000, writes its payload to a.txt in the working directory
 * and prints its length. The call blocks until a packet arrives, and any failure is rethrown
 * unchecked.
 */
package app.net2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PacketReceiver {
	public static void receiveToFile(String[] args) {

		try (DatagramSocket s1 = new DatagramSocket(5000)) {
			InetAddress localAddress = InetAddress.getLocalHost();
			// Datagrams longer than 1000 bytes are cut to this buffer size.
			byte[] data = new byte[1000];
			DatagramPacket sendPacket = new DatagramPacket(data, data.length,
					localAddress, 5000);
			s1.receive(sendPacket);
			int packetLength = sendPacket.getLength();
			File outfile = new File("a.txt");
			BufferedOutputStream bo = new BufferedOutputStream(
					new FileOutputStream(outfile));
			bo.write(data, 0, packetLength);
			System.out.println(packetLength);
			bo.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
