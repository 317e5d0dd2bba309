/*
 * Checks SimpleReliableDatagramSocket over loopback by wrapping plain datagram sockets, some of
 * them lossy. The first test loses one datagram on each side and expects every message to arrive
 * once and in order. The second sends to a socket that never acknowledges and expects send to
 * throw after the configured number of tries, each of which reaches the peer.
 */
package com.elviro.common.net.rudp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;

import app.net2.CompatDatagramSocket;
import app.net2.PacketTransport;

public class SimpleReliableDatagramSocketTest {

    /** Drops the first 'drop' datagrams it is asked to send. */
    static class Lossy extends CompatDatagramSocket {
        int drop;

        Lossy(int drop) throws Exception {
            super(0, InetAddress.getLoopbackAddress());
            this.drop = drop;
        }

        @Override
        public void send(DatagramPacket p) throws IOException {
            // Post-decrement: with drop 1 the first call sees 1 and is swallowed, and every later
            // call sees 0 or less and goes through.
            if (drop-- <= 0) {
                super.send(p);
            }
        }
    }

    private static String receive(PacketTransport t) throws Exception {
        // Receives into offset 50 of the buffer, so the string is built from getOffset and
        // getLength rather than from index 0.
        DatagramPacket p = new DatagramPacket(new byte[1600], 50, 1550);
        t.receive(p);
        return new String(p.getData(), p.getOffset(), p.getLength());
    }

    private static void send(PacketTransport t, String s, int port) throws Exception {
        // The length is s.length(), which equals the byte count only for single-byte characters,
        // as in the ASCII strings used here.
        t.send(new DatagramPacket(s.getBytes(), s.length(), InetAddress.getLoopbackAddress(), port));
    }

    @Test
    public void lostDataAndLostAcksAreRetransmittedAndDuplicatesDropped() throws Exception {
        PacketTransport a = new SimpleReliableDatagramSocket(new Lossy(1)); // loses its first datagram
        PacketTransport b = new SimpleReliableDatagramSocket(new Lossy(1)); // loses its first ack
        try {
            send(a, "one", b.getLocalPort());
            send(a, "two", b.getLocalPort());
            assertEquals("one", receive(b));
            assertEquals("two", receive(b)); // the retransmitted "one" was not delivered again
            send(b, "back", a.getLocalPort());
            assertEquals("back", receive(a));
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void sendFailsAfterTheLastRetryWithoutAcknowledgement() throws Exception {
        // retries is a static field shared by every instance, so the old value is kept here and
        // restored in finally.
        int retries = SimpleReliableDatagramSocket.retries;
        SimpleReliableDatagramSocket.retries = 3;
        CompatDatagramSocket silent = new CompatDatagramSocket(0, InetAddress.getLoopbackAddress());
        PacketTransport a = new SimpleReliableDatagramSocket(new CompatDatagramSocket(0, InetAddress.getLoopbackAddress()));
        try {
            send(a, "lost", silent.getLocalPort());
            fail("no acknowledgement, yet send returned");
        } catch (IOException expected) {
            for (int i = 0; i < 3; i++) { // each try reached the peer
                // The timeout makes a missing try fail the test with an exception instead of
                // hanging it.
                silent.setSoTimeout(1000);
                silent.receive(new DatagramPacket(new byte[100], 100));
            }
        } finally {
            SimpleReliableDatagramSocket.retries = retries;
            silent.close();
            a.close();
        }
    }
}
