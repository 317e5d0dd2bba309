/*
 * Creates listening and connecting sockets behind one contract, so callers can swap
 * implementations. Every method takes an isServer flag; DefaultSocketFactory ignores it and
 * returns plain java.net sockets.
 */
package socketfactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <p>Socket factory interface.</p>
 */
public interface SocketFactory {
    /**
     * <p>Initializes socket factory resources.</p>
     */
    public void initialize() throws Exception;

    public ServerSocket createServerSocket(int port, boolean isServer) throws IOException;

    public ServerSocket createServerSocket(int port, int backlog, boolean isServer) throws IOException;

    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress, boolean isServer) throws IOException;

    /**
     * DefaultSocketFactory turns the address into its host address string and calls the String
     * overload.
     */
    public Socket createSocket(InetAddress address, int port, boolean isServer) throws UnknownHostException, IOException;

    public Socket createSocket(String hostName, int port, boolean isServer) throws UnknownHostException, IOException;
}
