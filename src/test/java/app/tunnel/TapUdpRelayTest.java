package app.tunnel;

import static org.junit.Assert.assertEquals;

import com.elviro.vpn.server.VPNServerTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The relay's server and client, each in its own network namespace with its own TAP device, the
 * namespaces joined by a veth pair: a ping across the tunnel is answered. Needs root,
 * /dev/net/tun, iproute2, iputils-ping and net-tools.
 */
public class TapUdpRelayTest {
	static final String NS = "engine-t" + ProcessHandle.current().pid() % 10000, S = NS + "s", C = NS + "c";

	static int ping(String ns, String address) throws Exception {
		return new ProcessBuilder("ip", "netns", "exec", ns, "ping", "-c", "1", "-W", "2", address)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test(timeout = 90000)
	public void relayCarriesPingAcrossTheTunnel() throws Exception {
		File dir = Files.createTempDirectory("engine-relay").toFile();
		String main = "app.tunnel.TapUdpRelay";
		Process server = null, client = null;
		try {
			VPNServerTest.join(S, "192.168.213.1", C, "192.168.213.2");
			server = VPNServerTest.start(new File(dir, "s"), main + " 25010", "config_server.properties",
					"device=engt0\nlocalVirtualAddress=10.213.82.1\nvirtualNetworkMask=255.255.255.0\n", "ip", "netns", "exec", S);
			client = VPNServerTest.start(new File(dir, "c"), main, "config_client.properties",
					"device=engt0\nlocalVirtualAddress=10.213.82.2\nvirtualNetworkMask=255.255.255.0\nremoteHost=192.168.213.1\nremotePort=25010\n",
					"ip", "netns", "exec", C);
			int answered = 1;
			for (int i = 0; i < 30 && answered != 0; i++) {
				Thread.sleep(1000);
				answered = ping(C, "10.213.82.1");
			}
			assertEquals("ping across the tunnel", 0, answered);
		} finally {
			for (Process p : new Process[] { server, client }) {
				if (p != null) {
					p.destroy();
					p.waitFor();
				}
			}
			VPNServerTest.sh("ip netns del " + S);
			VPNServerTest.sh("ip netns del " + C);
		}
	}
}
