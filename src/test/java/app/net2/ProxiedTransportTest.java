/*
 * Starts tinyproxy and danted from generated config files in a temporary directory, then runs one
 * round trip from a factory-made client through each proxy to a UdpSimulator server wrapped in
 * SecureDatagramSocket. The proxy is chosen through the birdProxy system properties. Afterwards
 * the two proxy logs are checked for the connections each proxy carried.
 */
package app.net2;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * UdpSimulator's TCP client through Debian's tinyproxy (HTTP CONNECT, basic auth) and dante-server
 * (SOCKS5), both started here on free loopback ports; the birdProxy* properties choose them as
 * ProxySettingsPanel sets them. Needs the packages tinyproxy and dante-server (danted runs as root).
 */
public class ProxiedTransportTest {

    /**
     * Writes conf to name.conf, appends its path as the last argument and sends all output to
     * name.log, then polls the port up to 50 times at 100 ms; if nothing accepts within about 5 s,
     * the process is killed and its log goes into the failure message.
     */
    private static Process start(File dir, String name, String conf, int port, String... cmd) throws Exception {
        File c = new File(dir, name + ".conf");
        Files.write(c.toPath(), conf.getBytes());
        // Checking for the executable first gives a readable failure instead of an IOException
        // from start.
        assertTrue(cmd[0] + " is missing: install Debian's tinyproxy and dante-server", new File(cmd[0]).canExecute());
        String[] full = new String[cmd.length + 1];
        System.arraycopy(cmd, 0, full, 0, cmd.length);
        full[cmd.length] = c.getPath();
        Process p = new ProcessBuilder(full).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new AssertionError(name + " did not start: " + new String(Files.readAllBytes(new File(dir, name + ".log").toPath())));
    }

    private static void viaProxy(String type, int port) throws Exception {
        // User and password match the BasicAuth line given to tinyproxy; danted is set up without
        // authentication.
        System.setProperty("birdProxyType", type);
        System.setProperty("birdProxyHost", "127.0.0.1");
        System.setProperty("birdProxyPort", "" + port);
        System.setProperty("birdProxyUserName", "vpnuser");
        System.setProperty("birdProxyPassword", "vpnpass");
        System.setProperty("birdProxyDomain", "");
        int serverPort = DatagramSocketFactoryTest.freePort();
        PacketTransport server = new UdpSimulator(serverPort);
        PacketTransport client = DatagramSocketFactory.create(0, 1, 4, true);
        try {
            // The server side is wrapped with the same encryption code the client was created
            // with, so both ends agree.
            DatagramSocketFactoryTest.roundTrip(new SecureDatagramSocket(server, true, 4), serverPort, client, type);
        } finally {
            client.close();
            server.close();
            // Resetting the type to DIRECT keeps later tests in this JVM off the proxy.
            System.setProperty("birdProxyType", "DIRECT");
        }
    }

    @Test
    public void udpSimulatorClientConnectsThroughHttpAndSocksProxies() throws Exception {
        File dir = Files.createTempDirectory("vpnx-proxy").toFile();
        int http = DatagramSocketFactoryTest.freePort(), socks = DatagramSocketFactoryTest.freePort();
        // BasicAuth makes tinyproxy require the credentials that viaProxy sets, and LogLevel
        // Connect makes it log the connections checked for at the end.
        Process tinyproxy = start(dir, "tinyproxy", "Port " + http + "\nListen 127.0.0.1\nAllow 127.0.0.1\n"
                + "BasicAuth vpnuser vpnpass\nLogLevel Connect\n", http, "/usr/bin/tinyproxy", "-d", "-c");
        // danted starts inside the try, so tinyproxy is still destroyed when danted fails to come
        // up.
        Process danted = null;
        try {
            // Accepts only loopback clients, needs no authentication and passes only the connect
            // command, which is logged for the check below.
            danted = start(dir, "danted", "logoutput: stderr\ninternal: 127.0.0.1 port = " + socks
                    + "\nexternal: 127.0.0.1\nclientmethod: none\nsocksmethod: none\nuser.privileged: root\n"
                    + "user.unprivileged: nobody\nclient pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
                    + "socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 command: connect\nlog: connect }\n", socks,
                    "/usr/sbin/danted", "-f");
            viaProxy("HTTP", http);
            viaProxy("SOCKS", socks);
            // The log lines show that the traffic went through each proxy and not straight to the
            // server.
            assertTrue(new String(Files.readAllBytes(new File(dir, "tinyproxy.log").toPath())).contains("Established connection"));
            assertTrue(new String(Files.readAllBytes(new File(dir, "danted.log").toPath())).contains("tcp/connect"));
        } finally {
            tinyproxy.destroy();
            if (danted != null) {
                danted.destroy();
            }
        }
    }
}
