/*
 * Implements every datagram socket operation with a body that does nothing: sends are dropped,
 * receives return at once, and each query returns 0 or null. No state is kept, so calls may come
 * in any order or repeat without effect.
 */
package app.datagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

public class NoOpDatagramSocketImpl extends DatagramSocketImpl {

    protected void create() throws SocketException {
    }

    protected void bind(int port, InetAddress address) throws SocketException {
    }

    protected void send(DatagramPacket packet) throws IOException {
    }

    /**
     * Reports 0 without reading or changing the given address.
     */
    protected int peek(InetAddress address) throws IOException {
        return 0;
    }

    protected int peekData(DatagramPacket packet) throws IOException {
        return 0;
    }

    /**
     * Returns immediately, leaving the packet's buffer, length and address exactly as the caller
     * passed them.
     */
    protected void receive(DatagramPacket packet) throws IOException {
    }

    protected void setTTL(byte ttl) throws IOException {
    }

    protected byte getTTL() throws IOException {
        return 0;
    }

    protected void setTimeToLive(int ttl) throws IOException {
    }

    protected int getTimeToLive() throws IOException {
        return 0;
    }

    protected void join(InetAddress inetaddr) throws IOException {
    }

    protected void leave(InetAddress inetaddr) throws IOException {
    }

    @Override
    protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
    }

    @Override
    protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
    }

    protected void close() {
    }

    public void setOption(int optID, Object value) throws SocketException {
    }

    /**
     * Returns null for every option id, including ones the caller has just set.
     */
    public Object getOption(int optID) throws SocketException {
        return null;
    }

}
