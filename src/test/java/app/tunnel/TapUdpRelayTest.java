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

	static int run(String command) throws Exception {
		return new ProcessBuilder(command.split(" ")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test(timeout = 90000)
	public void relayCarriesPingAcrossTheTunnel() throws Exception {
		File dir = Files.createTempDirectory("engine-relay").toFile();
		String main = "app.tunnel.TapUdpRelay";
		Process server = null, client = null;
		try {
			for (String c : new String[] { "ip netns add " + S, "ip netns add " + C,
					"ip link add " + S + " type veth peer name " + C, "ip link set " + S + " netns " + S,
					"ip link set " + C + " netns " + C, "ip -n " + S + " addr add 192.168.213.1/24 dev " + S,
					"ip -n " + C + " addr add 192.168.213.2/24 dev " + C, "ip -n " + S + " link set " + S + " up",
					"ip -n " + C + " link set " + C + " up" }) {
				assertEquals(c, 0, run(c));
			}
			server = VPNServerTest.start(new File(dir, "s"), main + " 25010", "config_server.properties",
					"device=engt0\nlocalVirtualAddress=10.213.82.1\nvirtualNetworkMask=255.255.255.0\n", "ip", "netns", "exec", S);
			client = VPNServerTest.start(new File(dir, "c"), main, "config_client.properties",
					"device=engt0\nlocalVirtualAddress=10.213.82.2\nvirtualNetworkMask=255.255.255.0\nremoteHost=192.168.213.1\nremotePort=25010\n",
					"ip", "netns", "exec", C);
			int answered = 1;
			for (int i = 0; i < 30 && answered != 0; i++) {
				Thread.sleep(1000);
				answered = run("ip netns exec " + C + " ping -c 1 -W 2 10.213.82.1");
			}
			assertEquals("ping across the tunnel", 0, answered);
		} finally {
			for (Process p : new Process[] { server, client }) {
				if (p != null) {
					p.destroy();
					p.waitFor();
				}
			}
			run("ip netns del " + S);
			run("ip netns del " + C);
		}
	}
}
