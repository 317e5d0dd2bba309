/*
 * Holds a process-wide port, 8098 until setPort changes it, and can look up this host's IP
 * address.
 */
package com.elviro.common;

import java.net.InetAddress;

/**
 * Contains port and ip information.
 */
public class NetworkConfig {
	private static int port = 8098;

	public static int getPort() {
		return port;
	}

	public static void setPort(int p) {
		port = p;
	}

    private static String getLocalHostAddress() {
        String hostAddress;
        try {
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // Any lookup failure yields an empty string.
            hostAddress = "";
        }
        return hostAddress;
    }

}
