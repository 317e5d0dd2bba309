package app.dns;

import java.net.InetAddress;

/**
 * The address the DNS listener binds to; null means all local interfaces.
 */
public class DnsBinding {
    private static volatile InetAddress listenAddress;

    public static void setListenAddress(InetAddress address) {
        listenAddress = address;
    }

    public static InetAddress getListenAddress() {
        return listenAddress;
    }
}
