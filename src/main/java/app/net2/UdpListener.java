/*
 * A thread that blocks on a transport, wraps each received datagram with that transport in a
 * PacketBinding, and offers it to a shared PacketQueue. It wakes a waiting consumer after each
 * accepted packet. stopListening clears the running flag and closes the transport to end the loop.
 * Byte counts go to one static StatsListener shared by all listeners.
 */
package app.net2;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

import app.logging.LogConfig;
import com.elviro.vpn.common.type.PacketBinding;

public class UdpListener extends Thread {

    private static Logger logger = LogConfig.getLogger(UdpListener.class);
    private PacketQueue packetQueue;
    private PacketTransport socket = null;
    /**
     * Volatile so that the flag set by stopListening on another thread is seen by the receive
     * loop.
     */
    private volatile boolean running = true;
    private static StatsListener statsListener = null;

    public UdpListener(PacketQueue packetQueue, PacketTransport socket) {
        this.packetQueue = packetQueue;
        this.socket = socket;
    }

    public void stopListening() {
        if (logger.isDebugEnabled()) {
            logger.debug("ready to distory udp listener");

        }
        // Cleared before the close so that any exception receive raises afterwards is not logged.
        this.running = false;
        if (this.socket != null) {
            logger.debug("distory UDP(Simulator) socket of listener:" + this.socket);

            this.socket.close();
        }
    }

    @Override
    public void run() {
        this.receiveLoop();
    }

    private void receiveLoop() {
        DatagramPacket packet = null;

        PacketBinding lastBinding = null;
        PacketBinding oldBinding = null;
        //进程将一直停留在此，循环作用体更新每次接收packet
        while (running) {
            try {
                // A fresh array is used for each packet, since the previous one may still be
                // sitting in the queue. The payload lands at offset 50, with room for up to 1550
                // bytes.
                byte[] ar = new byte[1600];
                packet = new DatagramPacket(ar, 50, ar.length - 50);
                socket.receive(packet);

                if (logger.isDebugEnabled()) {
                }

                if (statsListener != null) {
                    statsListener.setReceivedBytes(packet.getLength());
                }

                // A non-zero result means the queue refused the packet. It is logged and dropped.
                if (this.packetQueue.offer(new PacketBinding(packet, socket)) != 0) {
                    logger.error("System busy caused by udp listener!\n"
                            + "listener:" + socket.getLocalPort());
                    logger.error(packet.getAddress() + "/" + packet.getPort());
                    logger.error("packetQueue:" + this.packetQueue.hashCode());
                    logger.error("Message queue overFlow，failed to insert data into the queue");
                } else {
                    packetQueue.wakeWaiter();

                }
            } catch (Exception ex) {
                if (this.running) {
                    // Only an IllegalArgumentException whose message is exactly "received illegal
                    // package", ignoring case, is skipped without logging.
                    if (ex instanceof IllegalArgumentException) { //java内置exception
                        if (ex.getMessage().equalsIgnoreCase("received illegal package")) {
                            // illegal packets are silently skipped
                        } else {
                            logger.error(ex, ex);
                        }
                    } else {
                        logger.error(ex, ex);
                    }
                }
            }
        }
    }

    //----get and set---------------------------------------------------------------
    public PacketTransport getSocket() {
        return this.socket;
    }

    public static void setStatsListener(StatsListener statsListener) {
        UdpListener.statsListener = statsListener;
    }

}
