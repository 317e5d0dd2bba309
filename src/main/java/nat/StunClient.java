package nat;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import de.javawi.jstun.test.DiscoveryInfo;
import de.javawi.jstun.test.DiscoveryTest;

/**
 * Finds the NAT type with jstun's discovery test (RFC 3489) against one STUN server, from the
 * local address that the route to that server uses.
 */
public class StunClient {
	private final String host;
	private final int port;

	public StunClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public NatResult detect() {
		try {
			InetAddress local;
			DatagramSocket probe = new DatagramSocket();
			try {
				probe.connect(new InetSocketAddress(host, port));
				local = probe.getLocalAddress();
			} finally {
				probe.close();
			}
			DiscoveryInfo info = new DiscoveryTest(local, 0, host, port).test();
			return new NatResult(info, info.isError() ? info.toString() : null);
		} catch (Exception e) {
			return new NatResult(null, e.toString());
		}
	}
}
