/*
 * Wraps the jsocks SOCKS5 datagram socket as a PacketTransport with large kernel buffers and
 * support for packets whose data starts at a non-zero offset. Sends that fail because the
 * destination's protocol family is not supported are dropped with one warning per socket instead
 * of failing the caller.
 */
package app.net2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import socks.Socks5DatagramSocket;

import app.logging.LogConfig;

public class ReliableSocket extends Socks5DatagramSocket implements PacketTransport{
	private static Logger log = LogConfig.getLogger(ReliableSocket.class);
	
	protected int bufferSize = 0;
	
	private boolean ipv6Warned = false;
	private boolean open = true;

	public ReliableSocket() throws IOException{
		super();
		// Every constructor requests an 800 KiB receive buffer and an 80 KiB send buffer; the
		// operating system may grant less.
		setReceiveBufferSize(819200);
		setSendBufferSize(81920);
	}

	public ReliableSocket(int socketPort) throws IOException{
		super(socketPort);
		setReceiveBufferSize(819200);
		setSendBufferSize(81920);
	}

	public ReliableSocket(int socketPort, InetAddress addr)
			throws IOException {
		super(socketPort, addr);
		setReceiveBufferSize(819200);
		setSendBufferSize(81920);
	}

	public void closeConnection(InetAddress ia, int port) throws IOException {
	}
	
	/**
	 * jsocks' Socks5DatagramSocket reads and writes the data of relayed datagrams from offset 0,
	 * so packets with another offset pass through a copy at offset 0.
	 */
	public void receive(DatagramPacket p) throws IOException{
		if (p.getOffset() == 0) {
			super.receive(p);
			return;
		}
		// The temporary buffer matches the caller's length, so oversized datagrams are truncated
		// just as a direct receive would truncate them; only the received bytes, the length and
		// the source are copied back.
		DatagramPacket in = new DatagramPacket(new byte[p.getLength()], p.getLength());
		super.receive(in);
		System.arraycopy(in.getData(), 0, p.getData(), p.getOffset(), in.getLength());
		p.setLength(in.getLength());
		p.setAddress(in.getAddress());
		p.setPort(in.getPort());
	}

	public void send(DatagramPacket p) throws IOException{
		if (p.getOffset() != 0) {
			// Only the payload range is copied, so a packet with offset 10 and length 20 is sent
			// as bytes 10 to 29 of the original array; the caller's packet stays unchanged.
			p = new DatagramPacket(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()),
					p.getLength(), p.getAddress(), p.getPort());
		}
		try {
			super.send(p);
		} catch (SocketException ex){
			String msg = ex.getMessage();
			// Only errors whose message starts with Protocol not allowed are swallowed, and the
			// packet is then lost; ipv6Warned limits the warning to the first such send.
			if (msg != null && msg.trim().startsWith("Protocol not allowed")){
				//Only swallow this exception
				//because some peer request IP v6 communication, but your system cann't support IP v6
				if (!ipv6Warned){
					log.warn("Some peer request IP v6 communication, but your system cann't support IP v6. Destination:" + p.getAddress() + "/" + p.getPort());
					ipv6Warned = true;
				}
			} else {
				throw ex;
			}
		}
	}
	
	public void close(){
		open = false;
		super.close();
	}
}
