/*
 * Checks that PacketTransport instances from DatagramSocketFactory carry datagrams unchanged for
 * several socket type and encryption pairs, and that AES output on the wire does not contain the
 * payload. The static helpers are shared with other test classes. They find a free port, create
 * JKS key and trust stores with keytool once per JVM and publish them through the javax.net.ssl
 * properties, make repeatable payloads, and run one exchange from client to server and back.
 */
package app.net2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class DatagramSocketFactoryTest {

    /**
     * Binds an ephemeral port, returns its number and releases the socket, so the caller can bind
     * that port itself.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** JKS stores made by keytool in a temp dir, handed to SslConfig by the javax.net.ssl properties. */
    static synchronized void useTestKeystores() throws Exception {
        // Once the keyStore property is set the stores already exist, so later calls, also from
        // other classes, return at once; synchronized keeps two callers from creating them twice.
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            return;
        }
        File dir = Files.createTempDirectory("vpnx-tls").toFile();
        String ks = new File(dir, "serverkeystore").getPath(), ts = new File(dir, "clienttruststore").getPath();
        String cer = new File(dir, "server.cer").getPath();
        // Makes a key pair in the server store, exports its certificate and imports it into the
        // client trust store, so a side trusting that store accepts the server's key.
        keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "t", "-dname", "CN=test",
                "-storetype", "JKS", "-keystore", ks, "-storepass", "testpass", "-keypass", "testpass");
        keytool("-exportcert", "-alias", "t", "-keystore", ks, "-storepass", "testpass", "-file", cer);
        keytool("-importcert", "-noprompt", "-alias", "t", "-storetype", "JKS", "-keystore", ts,
                "-storepass", "testpass", "-file", cer);
        System.setProperty("javax.net.ssl.keyStore", ks);
        System.setProperty("javax.net.ssl.trustStore", ts);
        System.setProperty("javax.net.ssl.keyStorePassword", "testpass");
        System.setProperty("javax.net.ssl.trustStorePassword", "testpass");
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        // keytool is taken from the running JRE, not from the PATH; a nonzero exit code fails the
        // test.
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    static byte[] payload(int n) {
        byte[] b = new byte[n];
        // Seeding with the length gives the same bytes for the same size on every call and every
        // run.
        new Random(n).nextBytes(b);
        return b;
    }

    static DatagramPacket receive(PacketTransport t) throws Exception {
        // Offset 50 and length 1550 in a 1600-byte buffer check that receive honours a nonzero
        // offset; data then copies exactly offset to offset plus length.
        DatagramPacket p = new DatagramPacket(new byte[1600], 50, 1550);
        t.receive(p);
        return p;
    }

    static byte[] data(DatagramPacket p) {
        return Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
    }

    /** client sends to server's port; server answers the source it saw; both arrive unchanged. */
    static void roundTrip(PacketTransport server, int port, PacketTransport client, String what) throws Exception {
        byte[] out = payload(1200), back = payload(700);
        // A clone is sent, so any in-place change that send makes to the buffer cannot alter out
        // before the comparison.
        client.send(new DatagramPacket(out.clone(), out.length, InetAddress.getLoopbackAddress(), port));
        DatagramPacket in = receive(server);
        assertArrayEquals(what + " to server", out, data(in));
        // Replying to the address and port taken from the received packet shows that the server
        // sees the client's real source.
        server.send(new DatagramPacket(back.clone(), back.length, in.getAddress(), in.getPort()));
        assertArrayEquals(what + " to client", back, data(receive(client)));
    }

    @Test
    public void everySocketTypeAndEncryptionCarriesDatagramsUnchanged() throws Exception {
        useTestKeystores();
        // Each pair is passed as socket type and encryption to create, the same on both ends, with
        // a fresh free port for every pair.
        int[][] cases = { { 0, 0 }, { 0, 1 }, { 0, 4 }, { 1, 0 }, { 1, 1 }, { 1, 4 }, { 1, 100 }, { 2, 4 } };
        for (int[] c : cases) {
            int port = freePort();
            PacketTransport server = DatagramSocketFactory.create(port, c[0], c[1], true);
            PacketTransport client = DatagramSocketFactory.create(0, c[0], c[1], true);
            try {
                roundTrip(server, port, client, "type " + c[0] + " encryption " + c[1]);
            } finally {
                client.close();
                server.close();
            }
        }
    }

    /** zipFirst=false (plain mode off) with AES: what leaves the socket is encrypted all the same. */
    @Test
    public void aesTransportEncryptsWithCompressionSecond() throws Exception {
        // setPlainMode is static, so finally sets it back to true for the tests that follow.
        SecureDatagramSocket.setPlainMode(false);
        PacketTransport client = DatagramSocketFactory.create(0, 0, 4, true);
        try (DatagramSocket wire = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] out = payload(1200);
            client.send(new DatagramPacket(out.clone(), out.length, InetAddress.getLoopbackAddress(), wire.getLocalPort()));
            DatagramPacket seen = new DatagramPacket(new byte[2000], 2000);
            wire.receive(seen);
            String sent = new String(seen.getData(), 0, seen.getLength(), StandardCharsets.ISO_8859_1);
            // A 64-byte slice of the payload, read as ISO-8859-1 so that each byte maps to one
            // char, must not appear in the captured datagram.
            assertFalse(sent.contains(new String(out, 100, 64, StandardCharsets.ISO_8859_1)));
        } finally {
            client.close();
            SecureDatagramSocket.setPlainMode(true);
        }
    }
}
