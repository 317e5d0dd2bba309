/*
 * Reads the file b.txt from the working directory into memory and sends all of it as one UDP
 * datagram to port 5000 on the local host.
 */
package app.net2;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpFileSender {
	public static void main(String args[]) {
		try {
			
			File f = new File("b.txt");
			
			// The buffer is sized once from the file length, so the file must fit in an int-sized
			// array.
			byte[] data = new byte[(int) f.length()];
			
			FileInputStream inputStream = new FileInputStream(f);
			try {
			
			int len = 0;
			
			int serverPort = 5000;
			
			InetAddress inetAddress = InetAddress.getLocalHost();
			
			for(int i = 0 ; i< data.length; i++) {
				inputStream.read(data);
			}
			
			sendDatagram(inetAddress, serverPort, data, data.length);
			
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a fresh socket on an ephemeral port for each call and closes it after one send;
	 * errors, such as data too large for one datagram, are printed, not thrown.
	 */
	public static void sendDatagram(InetAddress addr, int port, byte[] data,int len) {
		try {
			DatagramPacket packet = new DatagramPacket(data, len, addr, port);
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.send(packet);
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
