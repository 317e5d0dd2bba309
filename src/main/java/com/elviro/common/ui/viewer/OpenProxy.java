package com.elviro.common.ui.viewer;

import app.logging.LogConfig;

import com.elviro.common.ThreadUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * this class listens on a local udp port, and other processes send requests to it to
 * open url.
 * 
 */
public class OpenProxy {
    private static Logger logger = LogConfig.getLogger(OpenProxy.class);

    /**
     * Receiving socket, bound only to the loopback address; null until init succeeds, and reset to
     * null after a receive error so receiveLoop rebinds.
     */
    private DatagramSocket socket = null;

    /**
     * Shared by all senders in this JVM; created on the first sendOpenRequest under the class lock
     * and reused by stop.
     */
    private static DatagramSocket sendSocket = null;

    public static final int SAMBA_TYPE = 0;

    public static final int URL_TYPE = 1;

    public static final int AFP_TYPE = 2;

    /**
     * Fixed port that the sender, the receiver and the probe in isOpenProxyExist all use.
     */
    private static int proxyPort = 30158;

    public boolean init() {
        try {
            socket = new DatagramSocket(proxyPort, InetAddress.getByName("127.0.0.1"));
            return true;
        } catch (Exception e) {
            logger.error(e, e);
        }
        return false;
    }

    /**
     * Probes the port by binding it: a failed bind, for any reason, is read as a running proxy,
     * while a successful bind is released at once and reported as none.
     */
    public static boolean isOpenProxyExist() {
        try {
            DatagramSocket socket = new DatagramSocket(proxyPort);
            socket.close();
            return false;
        } catch (SocketException e) {
            return true;
        }
    }

    public static void stop() {
        // Sends nothing unless sendOpenRequest has already created the send socket.
        if (sendSocket == null) return;

        String cmd = "close";
        DatagramPacket packet = new DatagramPacket(cmd.getBytes(), cmd.getBytes().length);
        packet.setPort(proxyPort);
        try {
            packet.setAddress(InetAddress.getByName("127.0.0.1"));
            if (logger.isDebugEnabled()) {
                logger.debug("send command to close proxy:" + cmd);
            }
            sendSocket.send(packet);
        } catch (IOException e) {
            logger.error(e, e);
        }
    }

    public static void sendOpenRequest(int type, String urlStr) {
        synchronized (OpenProxy.class) {
            if (sendSocket == null) {
                try {
                    sendSocket = new DatagramSocket();
                } catch (SocketException e) {
                    logger.error(e, e);
                }
            }
        }

        // Socket creation failed and was logged, so the request is dropped.
        if (sendSocket == null) return;

        String command = "";
        if (type == SAMBA_TYPE) {
            command = "samba," + urlStr;
        } else if (type == AFP_TYPE) {
            command = "afp," + urlStr;
        } else {
            command = "url," + urlStr;
        }

        DatagramPacket packet = new DatagramPacket(command.getBytes(), command.getBytes().length);
        packet.setPort(proxyPort);
        try {
            packet.setAddress(InetAddress.getByName("127.0.0.1"));

            if (logger.isDebugEnabled()) {
                logger.debug("send command to open proxy:" + command);
            }

            sendSocket.send(packet);
        } catch (IOException e) {
            logger.error(e, e);
        }
    }

    private void receiveLoop() {
        // Rebinds whenever the socket is null; if init fails, the loop ends, and the receiving
        // thread ends with it.
        while (socket != null || init()) {
            String url = "";
            // Datagrams longer than 2048 bytes are truncated to fit the buffer.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            try {
                socket.receive(packet);
                // Decoded with the platform default charset, which matches getBytes on the sending
                // side.
                url = new String(packet.getData(), packet.getOffset(), packet.getLength());
                if (!packet.getAddress().getHostAddress().equals("127.0.0.1")) {
                    System.err.println("Other host(" + packet.getAddress().getHostAddress() + " want to open url(" + url
                            + "). VPN-X refused it.");
                    continue;
                }

                // close this app
                if (url.equalsIgnoreCase("close")) {
                    System.exit(0);
                }

                doOpen(url);
            } catch (IOException e) {
                // Forces a rebind on the next pass, and the 3 second pause keeps a persistent
                // failure from spinning.
                socket = null;

                ThreadUtils.sleep(3000);
            }
        }
    }

    public void doOpen(String url) {
        if (url == null || url.trim().equals("")) return;

        String[] strs = url.split(",", 2);
        if (strs.length < 2) {
            return;
        }

        String type = strs[0];
        String urlStr = strs[1];

        // Types without a case of their own, including url, go to the default browser.
        if (type.equalsIgnoreCase("samba") || type.equalsIgnoreCase("smb")) {
            SystemOpener.openLocation(urlStr, "smb");
        } else if (type.equalsIgnoreCase("afp")) {
            SystemOpener.openLocation(urlStr, "afp");
        } else if (type.equalsIgnoreCase("ftp")) {
            SystemOpener.openLocation(urlStr, "ftp");
        } else if (type.equalsIgnoreCase("vnc")) {
            SystemOpener.openLocation(urlStr, "vnc");
        } else {
            SystemOpener.openInDefaultBrowser(urlStr);
        }
    }

    public static void main(String[] args) {
        // The receive loop runs on its own thread, and the process keeps running until close
        // arrives or init fails.
        new Thread() {
            @Override
            public void run() {
                OpenProxy proxy = new OpenProxy();
                proxy.receiveLoop();
            }
        }.start();
    }
}
