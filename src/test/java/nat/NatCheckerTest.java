/*
 * Checks that `NatChecker` reports "FULL CONE" in two setups, running it as its own JVM in the
 * client namespace each time. The first run goes through a plain forwarding router, and the second
 * through nftables DNAT plus masquerade added to that router in between. All three namespaces are
 * cleared before they are built and deleted in `finally`, so an earlier failed run cannot block
 * this one.
 */
package nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * NatChecker on an open host (plain router) and behind a full-cone NAT (nftables masquerade plus
 * DNAT of the public address) against jstun's StunServer, with the shipped log configuration and
 * the debug switch. Three network namespaces made here: net-t-in (client) - net-t-rt (router or
 * NAT) - net-t-out (STUN server on two addresses). Needs root, iproute2 and nftables.
 */
public class NatCheckerTest {

    private static final String NET = "set -e; for n in in rt out; do ip netns add net-t-$n; ip -n net-t-$n link set lo up; done\n"
            + "ip link add net-t-in0 netns net-t-in type veth peer name net-t-rt0 netns net-t-rt\n"
            + "ip link add net-t-out0 netns net-t-out type veth peer name net-t-rt1 netns net-t-rt\n"
            + "ip -n net-t-in addr add 10.98.1.2/24 dev net-t-in0; ip -n net-t-in link set net-t-in0 up\n"
            + "ip -n net-t-in route add default via 10.98.1.1\n"
            + "ip -n net-t-rt addr add 10.98.1.1/24 dev net-t-rt0; ip -n net-t-rt link set net-t-rt0 up\n"
            + "ip -n net-t-rt addr add 10.98.2.1/24 dev net-t-rt1; ip -n net-t-rt link set net-t-rt1 up\n"
            + "ip netns exec net-t-rt sysctl -qw net.ipv4.ip_forward=1\n"
            + "ip -n net-t-out addr add 10.98.2.2/24 dev net-t-out0; ip -n net-t-out addr add 10.98.2.3/24 dev net-t-out0\n"
            + "ip -n net-t-out link set net-t-out0 up; ip -n net-t-out route add default via 10.98.2.1\n";

    private static final String NAT = "printf 'table ip nat {\\nchain pre { type nat hook prerouting priority -100; iif \"net-t-rt1\" ip daddr 10.98.2.1 dnat to 10.98.1.2\\n}\\n"
            + "chain post { type nat hook postrouting priority 100; oif \"net-t-rt1\" masquerade persistent\\n}\\n}\\n' | ip netns exec net-t-rt nft -f -\n";

    /**
     * Returns the exit code without checking it. Callers assert where it matters.
     */
    private static int sh(String script) throws Exception {
        return new ProcessBuilder("bash", "-c", script).inheritIO().start().waitFor();
    }

    /**
     * The seven head words put the JVM inside the namespace; the caller's arguments follow them.
     */
    private static ProcessBuilder java(String ns, File dir, String... args) {
        String[] cmd = new String[args.length + 7];
        String[] head = { "ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path") };
        System.arraycopy(head, 0, cmd, 0, 7);
        System.arraycopy(args, 0, cmd, 7, args.length);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    }

    private static void assertFullCone(File dir, String name) throws Exception {
        File log = new File(dir, name + ".log");
        // The debug property is on, and all output goes to name.log.
        Process checker = java("net-t-in", dir, "-Dbirdssoftaproxy.debug=true", "nat.NatChecker").redirectOutput(log).start();
        // On a timeout the checker is killed and its log is still read, so a missing type fails
        // the assertion below.
        if (!checker.waitFor(20, TimeUnit.SECONDS)) { // it ends once a type is known
            checker.destroy();
        }
        String out = new String(Files.readAllBytes(log.toPath()));
        assertTrue(name + ": " + out, out.contains("NAT type:FULL CONE"));
    }

    @Test
    public void classifiesAnOpenHostAndAFullConeNatAsFullCone() throws Exception {
        File dir = Files.createTempDirectory("vpnx-nat").toFile();
        // Both children run in this directory; the config points the checker at the STUN server's
        // first address.
        Files.write(new File(dir, "config_client.properties").toPath(), "stunServers=10.98.2.2\n".getBytes());
        // Errors are discarded and "true" ends the script, so missing namespaces never fail this
        // step.
        sh("for n in in rt out; do ip netns del net-t-$n 2>/dev/null; done; true");
        assertEquals("making the namespaces (root and iproute2 needed)", 0, sh(NET));
        Process stun = null;
        try {
            stun = java("net-t-out", dir, "de.javawi.jstun.test.demo.StunServer", "3478", "10.98.2.2", "3479", "10.98.2.3")
                    .redirectOutput(new File(dir, "stun.log")).start();
            // The STUN server gets 1.5 s to bind; nothing checks that it is ready.
            Thread.sleep(1500);
            assertFullCone(dir, "open");
            // The rules are added between the two checks, so only the second check goes through
            // NAT.
            assertEquals("NAT rules (nftables needed)", 0, sh(NAT));
            assertFullCone(dir, "nat");
        } finally {
            if (stun != null) {
                stun.destroy();
            }
            sh("for n in in rt out; do ip netns del net-t-$n; done");
        }
    }
}
