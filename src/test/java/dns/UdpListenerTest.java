/*
 * Adds a zone to the shared `ZoneManager` singleton and checks two things. A `UdpListener` on a
 * free loopback port answers an A query for a zone name, and stays silent for an unknown name. A
 * second test checks that `TcpListener.run` returns and reports not running when its port cannot
 * be bound.
 */
package dns;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import app.dns.DnsMessageTest;
import app.dns.Zone;
import app.dns.ZoneManager;
import records.ARecord;
import records.SoaRecord;

public class UdpListenerTest {

    @Test
    public void answersZoneNamesOverUdp() throws Exception {
        Zone z = new Zone("vdns.udp.test", new SoaRecord("vdns.udp.test", "vdns.udp.test", "root.vdns.udp.test", 1, 2, 3, 4, 86400));
        z.addRecord("server", new ARecord(0, "10.8.0.1"));
        z.addRecord("bob", new ARecord(0, "10.8.0.7"));
        ZoneManager.getInstance().addZone(z);

        InetAddress lo = InetAddress.getLoopbackAddress();
        UdpListener listener = new UdpListener(ZoneManager.getInstance());
        // Set before `start`, so the test knows which port to query.
        listener.socket2 = new DatagramSocket(0, lo);
        listener.start();
        try (DatagramSocket client = new DatagramSocket(0, lo)) {
            client.setSoTimeout(5000);
            byte[] q = DnsMessageTest.query(0x1234, "bob.vdns.udp.test", 1, true);
            client.send(new DatagramPacket(q, q.length, lo, listener.socket2.getLocalPort()));
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            client.receive(p);
            byte[] r = p.getData();
            int n = p.getLength();
            // The reply must echo the query id 0x1234 big-endian in bytes 0 and 1.
            assertEquals(0x12, r[0]);
            assertEquals(0x34, r[1]);
            assertEquals((byte) 0x85, r[2]); // QR, AA, RD
            // Byte 7 is the low byte of the header's answer count.
            assertEquals(1, r[7]);           // one answer
            // Byte 11 is the low byte of the additional-record count.
            assertEquals(0, r[11]);          // the query's OPT record is not echoed
            // An A answer ends with its 4-byte address, so the last 4 bytes of the reply must be
            // 10.8.0.7.
            assertArrayEquals(new byte[] { 10, 8, 0, 7 }, java.util.Arrays.copyOfRange(r, n - 4, n));

            // a name the zone does not hold gets no UDP reply
            q = DnsMessageTest.query(0x99, "nobody.vdns.udp.test", 1, false);
            client.send(new DatagramPacket(q, q.length, lo, listener.socket2.getLocalPort()));
            // The timeout is cut to 500 ms, so that much silence counts as no reply.
            client.setSoTimeout(500);
            try {
                client.receive(p);
                fail("reply to an unknown name");
            } catch (java.net.SocketTimeoutException expected) {
            }
        } finally {
            listener.shutdown();
        }
    }

    @Test
    public void tcpListenerStopsWhenItsPortIsTaken() throws Exception {
        ServerSocket taken = null;
        try {
            // If something else already holds the port, the exception is ignored. The listener
            // cannot bind either way.
            taken = new ServerSocket(ZoneManager.getInstance().getPort());
        } catch (java.io.IOException alreadyTaken) {
        }
        try {
            TcpListener listener = new TcpListener(ZoneManager.getInstance());
            // `run` is called on this thread, so the test goes on only after it has given up.
            listener.run(); // returns: there is nothing to accept on
            assertFalse(listener.isRunning());
        } finally {
            if (taken != null) taken.close();
        }
    }
}
