/*
 * A DatagramSocket that can be used as a PacketTransport, created with enlarged kernel buffers.
 * Its send drops packets that the host's IP stack refuses for lack of protocol support, instead of
 * failing the caller. That drop is logged once per socket, and every other SocketException still
 * reaches the caller. Closing records the socket as no longer open before releasing it.
 */
package app.net2;

import app.logging.LogConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class CompatDatagramSocket extends DatagramSocket implements PacketTransport {
    private static Logger log = LogConfig.getLogger(CompatDatagramSocket.class);
    protected int retryCount = 0;

    /**
     * Per-socket flag, so a host without IPv6 logs the refused destination only on the first
     * refusal rather than on every packet.
     */
    private boolean ipv6Warned = false;

    private boolean open = true;

    public CompatDatagramSocket() throws SocketException {
        super();
        // The receive buffer is ten times the send buffer, 819200 against 81920 bytes; the OS may
        // cap either value.
        setReceiveBufferSize(819200);
        setSendBufferSize(81920);
    }

    public CompatDatagramSocket(int port) throws SocketException {
        super(port);
        setReceiveBufferSize(819200);
        setSendBufferSize(81920);
    }

    public CompatDatagramSocket(int port, InetAddress localAddr) throws SocketException {
        super(port, localAddr);
        setReceiveBufferSize(819200);
        setSendBufferSize(81920);
    }

    public void closeConnection(InetAddress destination, int port) throws IOException {
    }

    @Override
    public void send(DatagramPacket p) throws IOException {
        try {
            super.send(p);
        } catch (SocketException e) {
            // Matched by message prefix only; trim makes leading whitespace in the message
            // irrelevant.
            if (e.getMessage().trim().startsWith("Protocol not allowed")
                    || e.getMessage().trim().startsWith("Protocol family unavailable")) {
                if (!ipv6Warned) {
                    log.warn("Some peer request IP v6 communication, but your system cann't support IP v6. Destination:"
                            + p.getAddress() + "/" + p.getPort());
                    ipv6Warned = true;
                }
                // Returning normally means the caller treats the refused packet as sent.
                return;
            }
            throw e;
        }
    }

    @Override
    public void close() {
        open = false;
        super.close();
    }

}
