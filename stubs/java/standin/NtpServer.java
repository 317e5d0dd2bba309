// Stand-in for the public NTP servers (time-a.nist.gov, stdtime.gov.hk).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Stand-in for the public NTP servers the licence time check asks (time-a.nist.gov,
 * stdtime.gov.hk; point those names at this machine with hosts entries). It answers each NTP client
 * request (mode 3) with a server reply (mode 4, stratum 1, reference "LOCL") carrying this machine's
 * clock: receive and transmit timestamps now, originate copied from the request.
 *
 * Usage: java -cp vpnx.jar standin.NtpServer [port (123)] [bind address (all)]
 */
public class NtpServer {
	/** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
	static final long OFFSET_1900 = 2208988800L;

	private final DatagramSocket socket;

	public NtpServer(int port, InetAddress bind) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(bind, port));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	public NtpServer start() {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[512];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					long received = System.currentTimeMillis();
					if (p.getLength() < 48 || (buf[0] & 7) != 3)
						continue;
					byte[] reply = new byte[48];
					int version = (buf[0] >> 3) & 7;
					reply[0] = (byte) ((version << 3) | 4); // LI 0, version as asked, mode 4 (server)
					reply[1] = 1;                           // stratum 1
					reply[2] = buf[2];                      // poll interval as asked
					reply[3] = (byte) -20;                  // precision about 1 microsecond
					ByteBuffer r = ByteBuffer.wrap(reply);
					r.putInt(8, 0x10);                      // root dispersion, 1/4096 s
					System.arraycopy(new byte[] {'L', 'O', 'C', 'L'}, 0, reply, 12, 4);
					putTimestamp(r, 16, received);          // reference
					System.arraycopy(buf, 40, reply, 24, 8); // originate = client's transmit
					putTimestamp(r, 32, received);          // receive
					putTimestamp(r, 40, System.currentTimeMillis()); // transmit
					socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					System.out.println("ntp: answered " + p.getSocketAddress());
				} catch (IOException e) {
					// closed
				}
			}
		}, "ntp");
		t.setDaemon(true);
		t.start();
		return this;
	}

	static void putTimestamp(ByteBuffer b, int at, long millis) {
		long seconds = millis / 1000 + OFFSET_1900;
		long fraction = ((millis % 1000) << 32) / 1000;
		b.putInt(at, (int) seconds);
		b.putInt(at + 4, (int) fraction);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
		InetAddress bind = args.length > 1 ? InetAddress.getByName(args[1]) : null;
		NtpServer n = new NtpServer(port, bind);
		System.out.println("NTP stand-in listening on UDP " + n.getPort());
		n.start();
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
		}
	}
}
