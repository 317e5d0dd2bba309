/*
 * Starts listeners on the singleton UdpListenerManager from one string of semicolon-separated
 * protocol and port entries, sends one short text to each listener from a client made by
 * DatagramSocketFactory, and drains the shared PacketQueue until every port has delivered its
 * text. A second test checks that an entry without a port is rejected, and that the default
 * listener comes back without a socket and not running.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.elviro.vpn.common.type.PacketBinding;

public class UdpListenerManagerTest {

    @Test
    public void listenersOfAMultiListenerStringQueueWhatTheyReceive() throws Exception {
        // The TLS listener and the client with encryption code 100 need the JKS stores published
        // through the javax.net.ssl properties before they are created.
        DatagramSocketFactoryTest.useTestKeystores();
        int udp = DatagramSocketFactoryTest.freePort(), tcp = DatagramSocketFactoryTest.freePort();
        int tls = DatagramSocketFactoryTest.freePort();
        PacketQueue q = new PacketQueue(100, "test");
        UdpListenerManager m = UdpListenerManager.getInstance();
        // The returned listener is the last one in the string, which is why its local port equals
        // tls.
        UdpListener last = m.startListeners(q, "protocol=UDP,port=" + udp + ";protocol=TCP,port=" + tcp
                + ";protocol=TCP(SSL/TLS),port=" + tls);
        PacketTransport[] clients = { DatagramSocketFactory.create(0, 0, 4, true),
                DatagramSocketFactory.create(0, 1, 4, true), DatagramSocketFactory.create(0, 1, 100, true) };
        try {
            assertEquals(tls, last.getSocket().getLocalPort());
            // Each client sends to the listener at the same position in the string.
            send(clients[0], udp, "udp");
            send(clients[1], tcp, "tcp");
            send(clients[2], tls, "tls");
            Map<Integer, String> got = new HashMap<Integer, String>();
            // Polls for up to 10 s; poll returns null on an empty queue, and waitBriefly pauses
            // before the next try.
            long end = System.currentTimeMillis() + 10000;
            while (got.size() < 3 && System.currentTimeMillis() < end) {
                PacketBinding b = (PacketBinding) q.poll();
                if (b == null) {
                    q.waitBriefly();
                    continue;
                }
                assertNotNull(m.findListener(b.getChannel()));
                DatagramPacket p = b.getPacket();
                // Each listener has its own port, so keying by the channel's local port ties each
                // text to the listener that received it; offset and length bound the text.
                got.put(b.getChannel().getLocalPort(), new String(p.getData(), p.getOffset(), p.getLength()));
            }
            assertEquals("udp", got.get(udp));
            assertEquals("tcp", got.get(tcp));
            assertEquals("tls", got.get(tls));
        } finally {
            for (PacketTransport c : clients) {
                c.close();
            }
            // removeAll releases the singleton's listeners, so their ports do not stay bound for
            // later tests.
            m.removeAll();
        }
    }

    @Test
    public void aDefaultListenerFromAnEntryWithoutAPortIsNotStarted() throws Exception {
        PacketQueue q = new PacketQueue(100, "test");
        UdpListenerManager m = UdpListenerManager.getInstance();
        try {
            m.startListeners(q, "protocol=udp");
            fail("an entry without a port");
        } catch (Exception expected) {
        }
        UdpListener l = m.startDefaultListener(q);
        assertNull(l.getSocket());
        assertFalse(l.isAlive());
    }

    private static void send(PacketTransport t, int port, String text) throws Exception {
        byte[] b = text.getBytes();
        t.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }
}
