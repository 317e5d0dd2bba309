/*
 * Implements both ends of a UDP control protocol that logs VPN clients in, hands out virtual
 * addresses and keeps each side's peer table in sync. Outgoing messages go through sendControl,
 * which prefixes source MAC, virtual IP and a sequence number to comma-separated key=value text
 * and sends it behind CONTROL_HEADER. handleControlMessage parses the same text on arrival, runs
 * the server-side login checks, and then switches on the type for peers it knows. Peer records are
 * shared through the static PeerInfo registry, which saveStunInfo fills from received key/value
 * text. Registered PacketListeners are told about every message from a known peer once the switch
 * has finished.
 */
package com.elviro.vpn.common;

import app.crypto.Base64Codec;
import app.crypto.Md5Signer;
import app.crypto.PbeCipher;

import app.i18n.LocalizedMessages;

import app.net2.AddressUtil;
import app.net2.MacUtils;
import app.net2.PacketTransport;
import app.net2.UdpSender;

import app.control.ControlMessageHandler;
import app.license.LicenseManager;
import app.logging.LogConfig;
import app.util.ProcessRunner;
import chat.ChatManager;
import nat.XnatHandshakeManager;
import app.persistence.DataAccess;

import com.elviro.common.ByteUtil;
import com.elviro.common.DelimitedProperties;
import com.elviro.common.PlatformUtils;
import com.elviro.update.type.Version;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.HibernateUtil;
import com.elviro.vpn.server.UserRegistry;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VpnControl {
    private static Logger log = LogConfig.getLogger(VpnControl.class);
    /**
     * Offset of the 4-byte message type inside a received packet; the key=value text starts right
     * after it, at byte 20.
     */
    public static final int MSG_TYPE_OFFSET = 16;
    public static final int MSG_FLAG_OFFSET = 17;
    // Magic header placed in front of every control packet; sending starts at offset 8 of it.
    public static final byte[] CONTROL_HEADER = new byte[]{40, 127, 52, 107, -44, -17, 122, -127, 45, 86, -72, -45, -81, -59, 69, -100};
    /**
     * Wire codes for the 4-byte type field; a receiver selects its handling in
     * handleControlMessage by comparing against these values.
     */
    public static final int TYPE_STUN_INFO = 98;
    public static final int TYPE_ALL_PEERS = 99;
    public static final int TYPE_LOGIN_REQUEST = 100;
    public static final int TYPE_STUN_QUERY = 101;
    public static final int TYPE_STUN_REPLY = 102;
    public static final int TYPE_IFCONFIG_REQUEST = 103;
    public static final int TYPE_IFCONFIG_REPLY = 104;
    public static final int TYPE_ROUTE_REQUEST = 105;
    public static final int TYPE_LOGIN_REPLY = 106;
    public static final int TYPE_PEER_REQUEST = 107;
    public static final int TYPE_SERVER_CONFIG = 110;
    public static final int TYPE_SERVER_CONFIG_REPLY = 111;
    public static final int TYPE_PROPERTIES_PUSH = 112;
    public static final int TYPE_USER_UPDATE_REPLY = 113;
    public static final int TYPE_USER_INFO_REQUEST = 114;
    public static final int TYPE_USER_INFO_REPLY = 115;
    public static final int TYPE_LOGOUT = 127;
    public static final int TYPE_C2C_SYNC = 129;
    /**
     * Codes 129 and 200 to 203 are the client-to-client family; only those listed in isC2CType are
     * forwarded by the server.
     */
    public static final int TYPE_C2C_PRE_HANDSHAKE_REPLY = 200;
    public static final int TYPE_C2C_PRE_HANDSHAKE_REQUEST = 201;
    public static final int TYPE_C2C_HANDSHAKE_DATA = 202;
    public static final int TYPE_C2C_HANDSHAKE_REPLY = 203;
    public static final int TYPE_RAW_RELAY = 300;
    public static final int TYPE_HEARTBEAT = 400;
    /**
     * Heartbeat interval that sendHeartbeat advertises; a client replaces it with the server's
     * value when a TYPE_HEARTBEAT of at least 10 seconds arrives.
     */
    public static long heartbeatMillis      = 10L * 1000L;
    /**
     * Kept at three times heartbeatMillis whenever a client adopts a new interval, e.g. 15000 ms
     * gives 45000 ms.
     */
    public static long heartbeatTimeoutMillis = 30L * 1000L;
    /**
     * The list is synchronized for add and remove, but dispatch iterates over a toArray snapshot
     * so listeners can unregister while a message is being delivered.
     */
    private static List<PacketListener> listeners = Collections.synchronizedList(new ArrayList());
    /**
     * Shared by every sender; only changed inside nextControlNumber under the log lock.
     */
    private static int controlCounter           = 0;

    static {
        // Calls getInstance on these three managers during class initialization, before any method
        // of this class can run.
        XnatHandshakeManager.getInstance();
        ChatManager.getInstance();
        ControlMessageHandler.getInstance();
    }

    /**
     * Returns the next sequence number for the controlsn field, wrapping to zero: after 999999 the
     * counter reaches 1000000, is reset, and 0 is returned, so the next call gives 1. The static
     * logger serves as the lock because every caller shares it.
     */
    public static int nextControlNumber() {
        synchronized (log) {
            controlCounter++;
            if (controlCounter >= 1000000) {
                controlCounter = 0;
            }

            return controlCounter;
        }
    }

    public static void addListener(PacketListener l) {
        listeners.add(l);
    }

    public static void removeListener(PacketListener l) {
        listeners.remove(l);
    }

    /**
     * A MAC counts as known when the PeerInfo registry already holds a record for it.
     */
    public static final boolean isKnownPeer(byte[] mac) {
        return PeerInfo.findByMac(mac) != null;
    }

    /**
     * Applies only to peers whose protocol contains "tcp" in any case; UDP peers keep their stored
     * endpoint. When the packet's source port or address differs, the record is released so the
     * client must log in again, and the stored port and host are then overwritten with the
     * packet's values.
     */
    public static final void updatePeerAddress(PeerInfo peerInfo, DatagramPacket packet) {
        if (peerInfo == null) {
            return;
        }

        if (peerInfo.getProtocol().toLowerCase().indexOf("tcp") >= 0) {
            if ((peerInfo.getPort() != packet.getPort()) || (!peerInfo.getRemoteAddress().equals(packet.getAddress()))) {
                PeerInfo.releasePeer(peerInfo);
                log.warn("The client change the address or port. Server need client relogin");
            }

            if (peerInfo.getPort() != packet.getPort()) {
                log.warn("Peer change the port from :" + peerInfo.getPort() + " to " + packet.getPort());
                peerInfo.setPort(packet.getPort());
            }
            if (!peerInfo.getRemoteAddress().equals(packet.getAddress())) {
                log.warn("Peer change the ip from :" + peerInfo.getRemoteAddress() + " to " + packet.getAddress());
                peerInfo.setRemoteHost(packet.getAddress().getHostAddress());
            }
        }
    }

    /**
     * Entry point for every received control packet; peerInfo describes the receiving side, and
     * its mode and client flag decide whether server or client branches run. Any Throwable,
     * including parse errors from malformed text, is caught and logged at the end, so a bad packet
     * never reaches the caller.
     */
    public static final void handleControlMessage(PeerInfo peerInfo, byte[] packet, DatagramPacket datagramPacket,
                                                  PacketTransport packetTransport) {
        try {
            int type = ByteUtil.bytesToIntBigEndian(ByteUtil.copyRange(packet, MSG_TYPE_OFFSET, 4));
            byte[] srcvmac = null;
            PeerInfo peer = null;
            Properties controlInfo = null;
            if (log.isDebugEnabled()) {
                log.debug("recieve control message type:" + type);
            }

            // The key=value text is everything after the 4-byte type, decoded with the platform
            // default charset.
            String messgeString = new String(ByteUtil.copyRange(packet, 20, packet.length - 20));

            if (log.isDebugEnabled()) {
                log.debug("recieve control message:" + messgeString);
                log.debug("recieve control message length:" + messgeString.length());
            }

            String srcvmacString = DelimitedProperties.getString(messgeString, "srcvmac");
            // Messages without a source MAC of at least 12 hex characters are dropped silently,
            // since every later step keys on it.
            if ((srcvmacString == null) || (srcvmacString.length() < 12)) {
                return;
            }

            srcvmac = MacUtils.parseMacAddress(srcvmacString);

            // Server-side login path: a login request, or a server-config request when the
            // receiving side runs in mode 0.
            if ((type == TYPE_LOGIN_REQUEST) || ((type == TYPE_SERVER_CONFIG) && (peerInfo.getMode() == 0))) {
                String requestClientVersion = DelimitedProperties.getString(messgeString, "version");
                String serverVersion = peerInfo.getComment();

                // Only the first three bytes of the version strings must match; for example
                // "2.1.9" against "2.1.3" passes, while "2.2.0" against "2.1.3" fails. A missing
                // version always fails.
                if ((requestClientVersion == null) || !ByteUtil.prefixEquals(requestClientVersion.getBytes(), serverVersion.getBytes(), 3)) {
                    // Clients 2.1.1.4 to 2.1.1.6 only understand login code 0
                    if ((requestClientVersion != null) &&
                            ((requestClientVersion.startsWith("2.1.1.6")) ||
                            (requestClientVersion.startsWith("2.1.1.5")) ||
                            (requestClientVersion.startsWith("2.1.1.4")))) {
                        // Clients with the three legacy version prefixes only get login code 0
                        // with readable text; newer ones get code -2 carrying the required
                        // version, which the client shows as a version error.
                        sendLoginReply(srcvmac, 0, "Client version is not compatible with server version!\nPlease use version: " + serverVersion, datagramPacket, packetTransport);
                    } else {
                        sendLoginReply(srcvmac, -2, "version=" + serverVersion, datagramPacket, packetTransport);
                    }

                    return;
                }

                if (ClientState.getInstance().isForceUpgrade()) {
                    String minClientVersion = ClientState.getInstance().getMinClientVersion();
                    if (ClientState.getInstance().isForceUpgrade()) {
                        if ((minClientVersion == null) || (minClientVersion.equals(""))) {
                            log.warn("You should set \"minClientVersion\" parameter, because you have  enabled \"forceClientUpgradeBeforeLogin\"");
                        }

                        // Under forced upgrade, a client older than minClientVersion is refused
                        // with code -2 and the minimum version; with no minimum configured only a
                        // warning is logged and login continues.
                        if ((minClientVersion != null) && (!minClientVersion.equals("")) &&
                                (Version.compareVersion(requestClientVersion, minClientVersion) < 0)) {
                            sendLoginReply(srcvmac, -2, "version=" + minClientVersion, datagramPacket, packetTransport);

                            return;
                        }
                    }
                }
                // A server-config request creates an account from the sent properties instead of
                // logging in; it is ignored while the receiving side is inactive, and success is
                // acknowledged straight to the datagram's source.
                if (type == TYPE_SERVER_CONFIG) {
                    if (!peerInfo.isActive()) {
                        return;
                    }
                    controlInfo = DelimitedProperties.parseProperties(messgeString);
                    try {
                        UserRegistry.getInstance().createUser(controlInfo);
                        sendControlTo(datagramPacket.getAddress(), datagramPacket.getPort(), TYPE_SERVER_CONFIG_REPLY, "", packetTransport);
                    } catch (Exception ex) {
                        log.warn(ex, ex);
                        // Account-creation failures use code 0 for legacy clients and code -3
                        // otherwise, with the exception message as reason text.
                        if ((requestClientVersion.startsWith("2.1.1.6")) ||
                                (requestClientVersion.startsWith("2.1.1.5")) ||
                                (requestClientVersion.startsWith("2.1.1.4"))) {
                            sendLoginReply(srcvmac, 0, ex.getMessage(), datagramPacket, packetTransport);
                        } else {
                            sendLoginReply(srcvmac, -3, ex.getMessage(), datagramPacket, packetTransport);
                        }
                    }

                    return;
                }
                String username = DelimitedProperties.getString(messgeString, "username");
                String password = DelimitedProperties.getString(messgeString, "password");

                // A request without a password field is dropped without any reply.
                if (password == null) {
                    return;
                }
                PeerInfo existingPeer = PeerInfo.findByName(username);
                // The same user name already bound to a different MAC is refused with code -1 and
                // the other session's host, so one account cannot hold two machines.
                if ((existingPeer != null) && (!ByteUtil.arraysEqual(srcvmac, existingPeer.getMacAddress()))) {
                    if ((requestClientVersion.startsWith("2.1.1.6")) ||
                            (requestClientVersion.startsWith("2.1.1.5")) ||
                            (requestClientVersion.startsWith("2.1.1.4"))) {
                        sendLoginReply(srcvmac, 0, "The user  has already loginned from other machine or address!", datagramPacket, packetTransport);
                    } else {
                        sendLoginReply(srcvmac, -1, "loginnedIP=" + existingPeer.getRemoteHost(), datagramPacket, packetTransport);
                    }

                    return;
                }
                User user = HibernateUtil.findUserByName(username);
                String systemPassword = "";
                if (user != null) {
                    String epassword;
                    String passwordString = user.getPassword();
                    // Stored passwords with the ENC: prefix are decrypted; plain ones are
                    // encrypted and written back via DataAccess.merge, so each account is stored
                    // encrypted after its first login attempt.
                    if (passwordString.startsWith("ENC:")) {
                        epassword = passwordString.substring("ENC:".length());
                        passwordString = PbeCipher.getInstance().decrypt(epassword);
                    } else {
                        user.setPassword("ENC:" + PbeCipher.getInstance().encrypt(passwordString));
                        DataAccess.merge(user);
                    }
                    // The client sends the Base64 MD5 signature of its secret (see
                    // sendLoginRequest), so the server signs the plain stored password the same
                    // way and compares the two strings.
                    systemPassword = Md5Signer.getDefault().signBase64(passwordString);
                }
                // Login proceeds only for an existing user whose signature matches and for whom
                // AccessControl.isAllowed returns false; a true result is logged as a blocked user
                // in the else branch.
                if ((!AccessControl.getInstance().isAllowed(username)) && (user != null) && (password.equals(systemPassword))) {
                    // Seat check for new MACs only: with 10 licensed seats and 10 active peers, 10
                    // > 9 refuses with code -4, while a MAC that already holds a record may always
                    // log in again.
                    if ((PeerInfo.findByMac(srcvmac) == null) &&
                            (PeerInfo.getActiveCount() > (LicenseManager.getInstance().getLicense().getSeats() - 1))) {
                        sendLoginReply(srcvmac, -4, "Server appears to be full", datagramPacket, packetTransport);
                        log.warn("Concurrent client number is more than license limitation.Server cann't let the user(" + username + ") login.");

                        return;
                    }
                    peer = null;
                    // Any record left over from an earlier session of this MAC is released, so the
                    // fresh record starts from a clean state.
                    PeerInfo oldPeer = PeerInfo.findByMac(srcvmac);
                    if (oldPeer != null) {
                        PeerInfo.releasePeer(oldPeer);
                    }
                    peer = PeerInfo.obtainByMac(srcvmac);
                    peer.setUserName(username);

                    String privateips = DelimitedProperties.getString(messgeString, "privateips");
                    String privateport = DelimitedProperties.getString(messgeString, "privateport");
                    String nattype = DelimitedProperties.getString(messgeString, "nattype");

                    String protocol = DelimitedProperties.getString(messgeString, "protocol");
                    String remoteHost = DelimitedProperties.getString(messgeString, "remoteHost");
                    String remotePort = DelimitedProperties.getString(messgeString, "remotePort");

                    // The receiving side keeps its remote host once set but always takes the port
                    // string sent by the client.
                    if (peerInfo.getRemoteHost() == null) {
                        peerInfo.setRemoteHost(remoteHost);
                    }

                    peerInfo.setPortString(remotePort);

                    // Private IPs, private port, NAT type and client version are stored through
                    // these setters; buildPeerInfoString later reads them back for other peers.
                    peer.setLabel(privateips);
                    peer.setMtuString(privateport);
                    peer.setKeepAliveString(nattype);
                    peer.setComment(requestClientVersion);
                    peer.setProtocol(protocol);
                    peer.setChannel(packetTransport);
                    peer.touch();
                    peer.setReady(true);
                    // Must run before the reply: sendLoginReply is called without a datagram and
                    // finds the client's address through its MAC record, which saveStunInfo fills
                    // from the packet.
                    saveStunInfo(srcvmac, messgeString, datagramPacket);

                    // After the login reply, the new client gets its user info, the heartbeat
                    // interval, the peer list, its virtual address and a STUN reply about itself,
                    // in that order. Control then falls through to the known-peer section below,
                    // so listeners also see successful login requests.
                    sendLoginReply(srcvmac, 1, "Login successfully!", null, packetTransport);
                    ControlMessageHandler.sendUserInfo(peer, user);

                    sendHeartbeat(peer);

                    pushAllPeers(peer);

                    sendIfconfigReply(srcvmac, username);

                    sendStunReply(srcvmac, srcvmac);

                    if (log.isDebugEnabled()) {
                        log.debug("Send login ok to:" + username);
                    }

                    if (log.isInfoEnabled()) {
                        log.info(peer.getDisplayName() + " login successfully!");
                        log.info("login from " + datagramPacket.getSocketAddress());
                    }
                } else {
                    // Wrong credentials, an unknown user and a blocked user all get the same code
                    // 0 text; only the server log tells them apart.
                    sendLoginReply(srcvmac, 0, "User name or Password error!", datagramPacket, packetTransport);

                    if (AccessControl.getInstance().isAllowed(username)) {
                        log.warn("The blocked user(" + username + ") want to login! System refused this request.");
                    } else {
                        log.warn(username + " want to login , but the password or user name  is wrong!");
                    }
                    return;
                }
            }

            // Messages are handled further only from known MACs, or from any MAC when the
            // receiving side runs in a mode other than 0; obtainByMac then creates the record if
            // it is missing.
            if ((isKnownPeer(srcvmac) ||
                    (peerInfo.getMode() != 0))) {
                peer = PeerInfo.obtainByMac(srcvmac);
                peer.touch();
                // The server relays client-to-client types to the MAC named in targetvmac and
                // still notifies its own listeners afterwards.
                if ((!peerInfo.isClient()) && (isC2CType(type))) {
                    byte[] targetVmac = MacUtils.parseMacAddress(DelimitedProperties.getString(messgeString, "targetvmac"));
                    forwardToPeer(targetVmac, packet, type, datagramPacket);
                }

                peer.getDisplayName();
                switch (type) {
                    // A client reconciles its peer table with the server's '#'-separated MAC list.
                    case TYPE_ALL_PEERS: {
                        if (peerInfo.isClient()) {
                            String allpeers = DelimitedProperties.getString(messgeString, "allpeers");
                            if (allpeers != null)
                                syncAllPeers(allpeers);
                        }
                        break;
                    }
                    case TYPE_LOGIN_REPLY: {
                        if (peerInfo.isClient()) {
                            String logincodeStr = DelimitedProperties.getString(messgeString, "logincode");

                            // Negative and zero codes map to distinct client status values and
                            // error events: 0 gives status 2, -1 status 6, -2 status 7, -3 status
                            // 0 with event 12, -4 status 8, and any other negative code status 7
                            // with the raw code and reason. Each returns early, so listeners are
                            // not notified of failed logins.
                            if (logincodeStr.equals("0")) {
                                String msg = LocalizedMessages.getBundleString("vpn", "loginUserNameOrPasswordError");
                                ClientState.getInstance().setStatus(2);
                                EventMessage.postEventWithArgs(10, -1, msg, null);
                                peerInfo.setConnected(false);
                                peerInfo.setReady(false);
                                return;
                            }

                            if (logincodeStr.equals("-1")) {
                                String msg = LocalizedMessages.getBundleString("vpn", "loginAlreadyError");
                                String ip = DelimitedProperties.getString(messgeString, "loginnedIP");
                                log.error("The other address(IP):" + ip);
                                ClientState.getInstance().setStatus(6);
                                EventMessage.postEventWithArgs(10, -1, msg, null);

                                return;
                            }

                            if (logincodeStr.equals("-2")) {
                                String msg = LocalizedMessages.getBundleString("vpn", "versionError");
                                String version = DelimitedProperties.getString(messgeString, "version");
                                msg = msg + version;
                                ClientState.getInstance().setStatus(7);
                                EventMessage.postEventWithArgs(10, -1, msg, null);

                                return;
                            }

                            if (logincodeStr.equals("-3")) {
                                String msg = LocalizedMessages.getBundleString("vpn", "createAccountFailed");
                                String reason = DelimitedProperties.getString(messgeString, "detailReason");
                                if (reason != null) {
                                    if (reason.equals("userExist")) {
                                        msg = msg + "\n" + LocalizedMessages.getBundleString("vpn", "userExist");
                                    } else if (reason.equals("subnetIPresourceExhausted")) {
                                        msg = msg + "\n" + LocalizedMessages.getBundleString("vpn", "ipResourceExhausted");
                                    }

                                }

                                ClientState.getInstance().setStatus(0);
                                EventMessage.postEventWithArgs(12, -1, msg, null);

                                return;
                            }

                            if (logincodeStr.equals("-4")) {
                                String msg = LocalizedMessages.getBundleString("vpn", "serverAppearsToBeFull");
                                ClientState.getInstance().setStatus(8);
                                EventMessage.postEventWithArgs(10, -1, msg, null);

                                return;
                            }

                            if (logincodeStr.startsWith("-")) {
                                String reason = DelimitedProperties.getString(messgeString, "loginreason");
                                ClientState.getInstance().setStatus(7);
                                EventMessage.postEventWithArgs(10, -1, LocalizedMessages.getBundleString("vpn",
                                                "unknownErrorYoushouldUpgrade") + "\n" + "code=" + logincodeStr + "\n" + "reason=" + reason,
                                        null);

                                return;
                            }

                            if (peerInfo.isConnected()) {
                                log.warn("End P2P exchange.Use Center Server exchange");
                            }
                            // A repeat success reply while already ready and not connected changes
                            // nothing beyond clearing the connected flag.
                            if ((peerInfo.isReady()) && (!peerInfo.isConnected())) {
                                peerInfo.setConnected(false);
                                break;
                            }
                            // On the first success the client clears its remote host and stores
                            // the server's peer details from the reply before switching to status
                            // 1.
                            peerInfo.setReady(true);
                            peerInfo.setConnected(false);
                            peerInfo.setRemoteHost(null);
                            saveStunInfo(srcvmac, messgeString, datagramPacket);
                            DelimitedProperties.getString(messgeString, "srcvirtualip");

                            // Non-UDP transports start counting sent packets again from zero.
                            if (!peerInfo.isUdp()) {
                                peerInfo.setSendCount(0);
                            }

                            ClientState.getInstance().setStatus(1);
                            EventMessage.postEvent(1);

                            log.info("login ok ");
                        }
                        break;
                    }
                    // Refreshes the requester's endpoint for TCP peers and sends it the peer list
                    // built by sendAllPeers.
                    case TYPE_PEER_REQUEST: {
                        updatePeerAddress(peer, datagramPacket);
                        sendAllPeers(null, peer, null);
                        break;
                    }
                    case TYPE_STUN_REPLY: {
                        String queryvmac = DelimitedProperties.getString(messgeString, "queryvmac");
                        // Stores the queried peer's details; in mode 1 the MAC of the first STUN
                        // reply is also recorded as last packet, and later replies leave it
                        // unchanged.
                        saveStunInfo(MacUtils.parseMacAddress(queryvmac), messgeString, datagramPacket);

                        if ((peerInfo.getMode() != 1) ||
                                (peerInfo.getLastPacket() != null)) break;
                        peerInfo.setLastPacket(srcvmac);

                        break;
                    }
                    case TYPE_STUN_QUERY: {
                        String queryvmac = DelimitedProperties.getString(messgeString, "queryvmac");
                        // Answers the requester with the stored details of the MAC it asked about.
                        sendStunReply(srcvmac, MacUtils.parseMacAddress(queryvmac));
                        break;
                    }
                    case TYPE_LOGOUT: {
                        if (log.isInfoEnabled()) {
                            log.info(peer.getDisplayName() + " logout.");
                        }
                        PeerInfo.releasePeer(peer);
                        // With client-to-client allowed every remaining peer gets the new list;
                        // otherwise pushAllPeers(null) sends nothing.
                        pushAllPeers(null);
                        break;
                    }
                    case TYPE_IFCONFIG_REQUEST: {
                        sendIfconfigReply(srcvmac, DelimitedProperties.getString(messgeString, "username"));
                        break;
                    }
                    case TYPE_IFCONFIG_REPLY: {
                        String virtualip = DelimitedProperties.getString(messgeString, "virtualip");
                        String virtualnetmask = DelimitedProperties.getString(messgeString, "virtualnetmask");
                        String vdnsip = DelimitedProperties.getString(messgeString, "vdnsip");
                        String virtualgateway = DelimitedProperties.getString(messgeString, "virtualgateway");
                        // The metric is read only when a gateway is present, and stays 0
                        // otherwise.
                        int virtualmetric = 0;
                        if (virtualgateway != null) {
                            virtualmetric = DelimitedProperties.getInt(messgeString, "virtualmetric");
                        }
                        // These setters are the counterparts of the getters sendIfconfigReply
                        // reads: virtual IP into hostname, DNS into local address, gateway into
                        // note and metric into timeoutSeconds.
                        peerInfo.setHostname(virtualip);
                        peerInfo.setNetmask(virtualnetmask);

                        if (vdnsip != null) {
                            peerInfo.setLocalAddress(vdnsip);
                        }

                        if (virtualgateway != null) {
                            peerInfo.setNote(virtualgateway);
                            peerInfo.setTimeoutSeconds(virtualmetric);
                        }

                        String clientRouteList = DelimitedProperties.getString(messgeString, "clientroutelist");

                        if (clientRouteList != null) {
                            // The server sends the route list Base64-encoded so its own separators
                            // cannot break the comma-separated text.
                            String routeList = Base64Codec.getInstance().decodeToString(clientRouteList);
                            ClientState.getInstance().setClientRoutes(routeList);
                        }

                        if (peerInfo.isClient()) {
                            ConfigProperties.setString("localVirtualAddress", peerInfo.getHostname());
                            if (PlatformUtils.isDeviceNameNeeded()) {
                                ConfigProperties.setString("device", peerInfo.getNicName());
                            }
                            ConfigProperties.setString("multiListener", peerInfo.getRemark());
                        }
                        // The address is applied asynchronously, after the values above have been
                        // stored.
                        IpConfigurator.getInstance().setAddressAsync();

                        break;
                    }
                    case TYPE_ROUTE_REQUEST: {
                        if (peerInfo.isClient()) {
                            break;
                        }
                        // A server treats a route request from a client as that client's
                        // heartbeat.
                        HeartbeatTask.getInstance().onHeartbeat(srcvmac, messgeString, datagramPacket);
                        break;
                    }
                    case TYPE_HEARTBEAT: {
                        if (peerInfo.isClient()) {
                            long clientHeartbeatMillis = DelimitedProperties.getLong(messgeString, "heartbeat");
                            // Intervals under 10 seconds are ignored. For 15000 ms the timeout
                            // becomes 45000 ms and both tasks get a 15-second limit.
                            if (clientHeartbeatMillis >= 10L * 1000L) {
                                heartbeatMillis        = clientHeartbeatMillis;
                                heartbeatTimeoutMillis = clientHeartbeatMillis * 3L;
                                HeartbeatTask.getInstance().setLimit((int) heartbeatMillis / 1000);
                                PeerHeartbeat.getInstance().setLimit((int) heartbeatMillis / 1000);
                            }
                        }
                        break;
                    }
                }
                // The snapshot is taken after the switch, so listeners see each message only after
                // the built-in handling is done.
                PacketListener[] snapshot = listeners.toArray(new PacketListener[0]);
                int size = snapshot.length;

                for (int i = 0; i < size; i++) {
                    PacketListener listener = snapshot[i];
                    listener.onPacketReceived(type, srcvmac, messgeString, packet, datagramPacket);
                }
            }
        } catch (Throwable t) {
            log.error(t, t);
        }
    }

    /**
     * Joins non-loopback local addresses with a trailing '#' each, e.g. two addresses A and B give
     * "A#B#"; with none the result is empty.
     */
    public static String getLocalAddresses() {
        String privateips = "";
        List<String> controlIps = new ArrayList();
        controlIps.add("127.0.0.1");
        List<String> ips = AddressUtil.getNonLocalAddresses(controlIps);
        int size = ips.size();
        for (int i = 0; i < size; i++) {
            privateips = privateips + ips.get(i) + "#";
        }
        return privateips;
    }

    /**
     * The server is reached through the local record's address and the port value returned by
     * getMss; the other client-to-server senders below use the same pair.
     */
    public static final void sendLogout() {
        PeerInfo localInfo = PeerInfo.getLocalInfo();
        sendControl(localInfo, localInfo.getInetAddress(), localInfo.getMss(), TYPE_LOGOUT, "", null);
    }

    public static final void sendServerConfig(Properties p) {
        PeerInfo localInfo = PeerInfo.getLocalInfo();
        // The version appended here is what the server compares in handleControlMessage before
        // creating the account.
        String controlString = DelimitedProperties.toPropertyString(p) + "version" + "=" + PeerInfo.getLocalInfo().getComment();
        sendControl(localInfo, localInfo.getInetAddress(), localInfo.getMss(), TYPE_SERVER_CONFIG, controlString, null);
    }

    public static final void sendPropertiesPush(Properties p) {
        PeerInfo localInfo = PeerInfo.getLocalInfo();
        String controlString = DelimitedProperties.toPropertyString(p) + "version" + "=" + PeerInfo.getLocalInfo().getComment();
        sendControl(localInfo, localInfo.getInetAddress(), localInfo.getMss(), TYPE_PROPERTIES_PUSH, controlString, null);
    }

    public static final void sendStunInfo() {
        PeerInfo localInfo = PeerInfo.getLocalInfo();

        // Sends private addresses and NAT type only; the header fields are added by sendControl.
        String controlString = "privateips" + "=" + getLocalAddresses() + "," +
                "nattype" + "=" + localInfo.getKeepAlive();
        sendControl(localInfo, localInfo.getInetAddress(), localInfo.getMss(), TYPE_STUN_INFO, controlString, null);
    }

    public static final void sendLoginRequest() {
        PeerInfo localInfo = PeerInfo.getLocalInfo();
        // Nothing is sent while the secret or the server address is missing.
        if ((localInfo.getScratch().equals("")) || (localInfo.getInetAddress() == null)) {
            log.warn("The password is empty or remote server address is empty.");

            return;
        }

        log.info("Send login request.");
        String username = localInfo.getDisplayName();
        // Only the Base64 MD5 signature of the secret is sent; the server recomputes it from the
        // stored password.
        String password = Md5Signer.getDefault().signBase64(localInfo.getScratch());
        String controlString = "username" + "=" + username + "," +
                "password" + "=" + password + "," +
                "remoteHost" + "=" + localInfo.getInetAddress().getHostAddress() + "," +
                "remotePort" + "=" + localInfo.getMss() + "," +
                "privateips" + "=" + getLocalAddresses() + "," + buildPeerInfoString(localInfo);

        sendControl(localInfo, localInfo.getInetAddress(), localInfo.getMss(), TYPE_LOGIN_REQUEST, controlString, null);
    }

    public static final boolean isControlPacket(byte[] packet, int offset) {
        // Only the first two header bytes are compared at the given offset.
        return ByteUtil.regionEquals(packet, offset, CONTROL_HEADER, 0, 2);
    }

    /**
     * Maps a NAT type name to a code: "stun" gives 2, "simple" or null give 1, and any other text
     * gives 0.
     */
    public static final int parseNatType(String nattype) {
        if (nattype == null) {
            return 1;
        }
        if (nattype.equals("stun")) {
            return 2;
        }
        if (nattype.equals("simple")) {
            return 1;
        }

        return 0;
    }

    /**
     * Produces the key set that saveStunInfo parses on the receiving side: port as publicport,
     * getMtu as privateport, getKeepAlive as nattype, getTag and getRouteTable as the OS fields. A
     * null host becomes the text "null" through string concatenation, which saveStunInfo treats as
     * missing.
     */
    private static final String buildPeerInfoString(PeerInfo peerInfo) {
        String controlString = "virtualip" + "=" + peerInfo.getHostname() + "," +
                "username" + "=" + peerInfo.getDisplayName() + "," +
                "publichost" + "=" + peerInfo.getRemoteHost() + "," +
                "publicport" + "=" + peerInfo.getPort() + "," +
                "privateips" + "=" + peerInfo.getLabel() + "," +
                "privateport" + "=" + peerInfo.getMtu() + "," +
                "nattype" + "=" + peerInfo.getKeepAlive() + "," +
                "version" + "=" + PeerInfo.getLocalInfo().getComment() + "," +
                "os.name" + "=" + peerInfo.getTag() + "," +
                "os.version" + "=" + peerInfo.getRouteTable() + "," +
                "protocol" + "=" + peerInfo.getProtocol();
        // bridgeip is added only for non-client records while the local record is dynamic; on
        // receipt its presence turns the dynamic flag on.
        if ((!peerInfo.isClient()) &&
                (PeerInfo.getLocalInfo().isDynamic())) {
            controlString = controlString + ",bridgeip" + "=" + peerInfo.getSecretKey();
        }

        // mode is 0 for non-client records and 1 for client records; saveStunInfo uses it to
        // choose between advertised and observed addresses.
        if (!peerInfo.isClient()) {
            controlString = controlString + ",mode" + "=" + 0;
        } else
            controlString = controlString + ",mode" + "=" + 1;

        return controlString;
    }

    public static final void sendRouteRequest() {

        PeerInfo localInfo = PeerInfo.getLocalInfo();
        sendControl(localInfo, localInfo.getInetAddress(), localInfo.getMss(), TYPE_ROUTE_REQUEST, "", null);
    }

    public static final void relayRawPacket(byte[] sourceVirtualMacAddress, int protocol, int direction, byte[] rawPayload) {
        // Relaying runs on the shared pool so the receive path is not blocked by the send.
        ThreadPoolHolder.getPool().execute(new PacketRelay(sourceVirtualMacAddress, protocol, direction, rawPayload));
    }

    public static final void sendControlTo(InetAddress host, int port, int controlType, String controlString, PacketTransport packetTransport) {
        sendControl(null, host, port, controlType, controlString, packetTransport);
    }

    /**
     * TYPE_C2C_HANDSHAKE_DATA is not in this set, so the server does not relay it.
     */
    public static boolean isC2CType(int type) {
        if ((type == TYPE_C2C_PRE_HANDSHAKE_REQUEST) ||
                (type == TYPE_C2C_PRE_HANDSHAKE_REPLY) ||
                (type == TYPE_C2C_HANDSHAKE_REPLY) ||
                (type == TYPE_C2C_SYNC)) {
            return true;
        }

        return false;
    }

    public static final void sendRawRelay(byte[] sourceViturlAddress, byte[] rawPayload) {
        // With no datagram, no address is appended and the payload is sent from offset 0
        // unchanged.
        forwardToPeer(sourceViturlAddress, rawPayload, TYPE_RAW_RELAY, null);
    }

    /**
     * Relays a packet to the registered endpoint of a MAC; unknown targets and targets not yet
     * ready are skipped without notice.
     */
    private static final void forwardToPeer(byte[] targetViturlAddress, byte[] packet, int type, DatagramPacket datagramPacket) {
        PeerInfo targetPeer = PeerInfo.findByMac(targetViturlAddress);
        if (targetPeer == null) {
            return;
        }
        if (!targetPeer.isReady()) {
            return;
        }

        int offset = 0;
        // For pre-handshake requests and replies, the sender's address and port as seen by the
        // server are added as preferxnatip and preferxnatport. The packet is then sent from offset
        // 8 like those built by sendControl, while other types go out whole from offset 0.
        if ((datagramPacket != null) && ((type == TYPE_C2C_PRE_HANDSHAKE_REQUEST) || (type == TYPE_C2C_PRE_HANDSHAKE_REPLY))) {
            offset = 8;
            packet = ByteUtil.concatAtOffset(packet,
                    (",preferxnatip" + "=" + datagramPacket.getAddress().getHostAddress() +
                            "," + "preferxnatport" + "=" + datagramPacket.getPort()).getBytes(), offset);
        }

        // A copy of the array is passed, so UdpSender never shares the buffer with the caller.
        UdpSender.send(packet.clone(), offset, packet.length - offset, targetPeer.getRemoteAddress(), targetPeer.getPort(), targetPeer.getChannel());

        if (log.isDebugEnabled())
            log.debug("Ready to C2C control infor: remote address" + targetPeer.getRemoteAddress() + " remote port:" + targetPeer.getPort() + "\n" + new String(packet));
    }

    /**
     * A null source means the local record; a source without a MAC sends nothing, since receivers
     * drop messages lacking srcvmac anyway.
     */
    public static final void sendControl(PeerInfo srcPeer, InetAddress targetHost, int targetPort, int controlType, String controlString,
                                         PacketTransport packetTransport) {
        if (srcPeer == null) {
            srcPeer = PeerInfo.getLocalInfo();
        }

        if (srcPeer.getMacAddress() != null) {
            String mac = MacUtils.bytesToHex(srcPeer.getMacAddress());
            // Every message starts with the same three fields, e.g.
            // "srcvmac=<hex>,srcvirtualip=<ip>,controlsn=42,"; an empty body leaves that trailing
            // comma and a null body counts as empty.
            controlString = "srcvmac" + "=" + mac + "," +
                    "srcvirtualip" + "=" + srcPeer.getHostname() + "," +
                    "controlsn" + "=" + nextControlNumber() + "," +
                    (controlString == null ? "" : controlString);

            if (log.isDebugEnabled()) {
                log.debug("Ready to send control info:\ntype:" + controlType + " remote address" + targetHost + " remote port:" + targetPort + "\n" + controlString);
            }

            int offset = 8;
            // The 4-byte type follows the header, then the text bytes in the platform charset,
            // matching MSG_TYPE_OFFSET and the text start at byte 20 on receipt.
            byte[] rawPacket = ByteUtil.concatAtOffset(CONTROL_HEADER, ByteUtil.concat(ByteUtil.intToBytesBigEndian(controlType), controlString.getBytes()), offset);

            UdpSender.send(rawPacket, offset, rawPacket.length - offset, targetHost, targetPort, packetTransport);
        } else if (log.isDebugEnabled()) {
            log.debug("the local mac is null");
        }
    }

    public static final void sendAllPeersRequest() {
        if (log.isDebugEnabled()) {
            log.debug("send sendRequest All Peers");
        }

        PeerInfo localPeer = PeerInfo.getLocalInfo();
        sendControl(localPeer, localPeer.getInetAddress(), localPeer.getMss(), TYPE_PEER_REQUEST, "", null);
    }

    /**
     * The parameter is the destination: the message comes from the local record and goes to that
     * peer's address, port and channel, carrying the current heartbeatMillis.
     */
    public static final void sendHeartbeat(PeerInfo localPeer) {
        if (log.isDebugEnabled()) {
            log.debug("Send control request.");
        }

        PeerInfo destPeer = PeerInfo.getLocalInfo();
        String controlString = "heartbeat" + "=" + heartbeatMillis;


        sendControl(destPeer, localPeer.getRemoteAddress(), localPeer.getPort(), TYPE_HEARTBEAT, controlString, localPeer.getChannel());
    }

    public static final void sendIfconfigRequest() {
        if (log.isDebugEnabled()) {
            log.debug("Send ifconfig request.");
        }
        PeerInfo localPeer = PeerInfo.getLocalInfo();
        // The server looks up this user name to choose the virtual IP in its reply.
        String controlString = "username" + "=" + localPeer.getDisplayName();
        sendControl(localPeer, localPeer.getInetAddress(), localPeer.getMss(), TYPE_IFCONFIG_REQUEST, controlString, null);
    }

    public static final void sendIfconfigReply(byte[] srcvmac, String username) {
        if (log.isDebugEnabled()) {
            log.debug("Send ifconfig reply.");
        }

        // Replies only to a MAC that already has a record; its hostname is set to the user's
        // configured IP before sending.
        PeerInfo destPeer = PeerInfo.findByMac(srcvmac);
        if (destPeer == null) {
            return;
        }

        User user = HibernateUtil.findUserByName(username);

        destPeer.setHostname(user.getIp());

        String controlString = "virtualip" + "=" + user.getIp() + "," +
                "virtualnetmask" + "=" + PeerInfo.getLocalInfo().getNetmask() + "," +
                "vdnsip" + "=" + PeerInfo.getLocalInfo().getLocalAddress() + ",";
        // The gateway and its metric are sent only when the local note is set, matching the client
        // side that reads the metric only when a gateway is present.
        if (PeerInfo.getLocalInfo().getNote() != null) {
            controlString = controlString + "virtualgateway" + "=" + PeerInfo.getLocalInfo().getNote();

            controlString = controlString + "," + "virtualmetric" + "=" + PeerInfo.getLocalInfo().getTimeoutSeconds();
        }

        // An empty clientRoute setting omits the field entirely, so the client keeps its current
        // routes.
        String clientRouteList = ConfigProperties.getStringOrDefault("clientRoute", "");
        if (!clientRouteList.equals("")) {
            String routeList = Base64Codec.getInstance().encodeString(clientRouteList);
            controlString = controlString + "," + "clientroutelist" + "=" + routeList;
        }

        sendControlTo(destPeer.getRemoteAddress(), destPeer.getPort(), TYPE_IFCONFIG_REPLY, controlString, destPeer.getChannel());
    }

    public static final String emptyRoute() {

        return null;
    }

    /**
     * With a datagram the reply goes to its source; without one it goes to the registered record
     * of the MAC, and is dropped if none exists.
     */
    public static final void sendLoginReply(byte[] srcVirtualIp, int loginCode, String controlString,
                                            DatagramPacket datagramPacket, PacketTransport packetTransport) {
        PeerInfo destPeer = null;
        if (datagramPacket == null) {
            destPeer = PeerInfo.findByMac(srcVirtualIp);
        }
        if ((destPeer == null) && (datagramPacket == null)) {
            return;
        }

        // The caller's text is used twice, as loginreason and as raw pairs, so "version=X" becomes
        // "loginreason=version=X,version=X" and the client can read version directly. The local
        // peer details follow for the client's saveStunInfo.
        controlString = "logincode" + "=" + loginCode + "," +
                "loginreason" + "=" + controlString + "," + controlString + "," +
                buildPeerInfoString(PeerInfo.getLocalInfo());

        if (destPeer != null) {
            sendControlTo(destPeer.getRemoteAddress(), destPeer.getPort(), TYPE_LOGIN_REPLY, controlString, packetTransport);
        } else {
            sendControlTo(datagramPacket.getAddress(), datagramPacket.getPort(), TYPE_LOGIN_REPLY, controlString, packetTransport);
        }

        if (log.isDebugEnabled())
            log.debug("Send login reply.\ncontrolInfo:" + controlString);
    }

    public static final void sendAllPeers(PeerInfo srcPeer, PeerInfo destPeer, String allPeers) {
        if (srcPeer == null) {
            srcPeer = PeerInfo.getLocalInfo();
        }

        // Without an explicit list, all MACs are sent when client-to-client is allowed; otherwise
        // only the destination's and the source's, so clients cannot learn about each other.
        if (allPeers == null) {
            if (ClientState.getInstance().isAllowClientToClient()) {
                allPeers = PeerInfo.joinMacAddresses();
            } else {
                allPeers = MacUtils.bytesToHex(destPeer.getMacAddress()) + "#" + MacUtils.bytesToHex(srcPeer.getMacAddress());
            }

        }

        String controlString = "allpeers" + "=" + allPeers;

        sendControl(srcPeer, destPeer.getRemoteAddress(),
                destPeer.getPort(), TYPE_ALL_PEERS, controlString, destPeer.getChannel());

        if (log.isDebugEnabled())
            log.debug("Send push info:" + controlString);
    }

    /**
     * With client-to-client allowed, one joined MAC list goes to every live non-local peer;
     * otherwise only the given peer gets its own pair, and null sends nothing.
     */
    public static final void pushAllPeers(PeerInfo peerInfo) {
        if (ClientState.getInstance().isAllowClientToClient()) {
            String allPeers = PeerInfo.joinMacAddresses();

            PeerInfo srcPeer = PeerInfo.getLocalInfo();
            PeerInfo[] peers = PeerInfo.getPeers();
            for (int i = 0; i < peers.length; i++) {
                PeerInfo destPeer = peers[i];

                if ((destPeer == null) || (destPeer.isRemoved()) || (destPeer.isLocal())) {
                    continue;
                }

                sendAllPeers(srcPeer, destPeer, allPeers);
            }
        } else {
            if (peerInfo == null) {
                return;
            }
            PeerInfo srcPeer = PeerInfo.getLocalInfo();
            sendAllPeers(srcPeer, peerInfo, MacUtils.bytesToHex(peerInfo.getMacAddress()) + "#" +
                    MacUtils.bytesToHex(srcPeer.getMacAddress()));
        }
    }

    /**
     * First pass: each unknown MAC triggers a STUN query, and known ones are touched when the new
     * heartbeat mechanism is on; a bad entry is logged and skipped. Second pass: local records
     * absent from the list are released unless their type is 1.
     */
    public static void syncAllPeers(String allpeers) {
        // String.split drops trailing empty entries, so "A#B#" yields just A and B.
        String[] macs = allpeers.split("#");
        boolean newHeartBeat = ConfigProperties.getBoolean("useNewHeartBeatMechanism", true);
        for (int i = 0; i < macs.length; i++) {
            if (macs[i].trim().equals("")) {
                continue;
            }
            try {
                byte[] mac = MacUtils.parseMacAddress(macs[i]);
                PeerInfo findPeer = PeerInfo.findByMac(mac);
                if (findPeer == null)
                    sendStunQuery(mac);
                else if (newHeartBeat) {
                    findPeer.touch();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        PeerInfo[] peers = PeerInfo.getPeers();
        for (int i = 0; i < peers.length; i++) {
            PeerInfo findPeer = peers[i];
            if ((findPeer == null) || (findPeer.isRemoved()))
                continue;
            boolean existed = false;
            String mac = MacUtils.bytesToHex(findPeer.getMacAddress());
            for (int j = 0; j < macs.length; j++) {
                // Tokens are compared untrimmed against bytesToHex output, so both sides must use
                // the same hex form.
                if (mac.equals(macs[j])) {
                    existed = true;
                    break;
                }
            }
            if ((!existed) && (findPeer.getType() != 1)) {
                PeerInfo.releasePeer(findPeer);
            }
        }
    }

    public static final void sendStunQuery(byte[] targetViturlAddress) {

        // A client that has not finished login sends no queries.
        if (!PeerInfo.getLocalInfo().isReady()) {
            return;
        }

        PeerInfo srcPeer = PeerInfo.getLocalInfo();
        String controlString = "queryvmac" + "=" + MacUtils.bytesToHex(targetViturlAddress);
        sendControl(srcPeer, srcPeer.getInetAddress(), srcPeer.getMss(), TYPE_STUN_QUERY, controlString, null);

        if (log.isDebugEnabled())
            log.debug("Send stun infor request.controlString:" + controlString);
    }

    /**
     * Sends the details of queryViturlAddress to the peer registered for targetViturlAddress; if
     * either MAC is unknown nothing is sent.
     */
    public static final void sendStunReply(byte[] targetViturlAddress, byte[] queryViturlAddress) {
        PeerInfo destPeer = null;
        PeerInfo queryPeerInfo = PeerInfo.findByMac(queryViturlAddress);
        PeerInfo srcPeerInfo = PeerInfo.findByMac(targetViturlAddress);

        if ((queryPeerInfo == null) || (srcPeerInfo == null)) {
            if (log.isDebugEnabled())
                log.debug("Send stun infor error.\npeerInfo:" + srcPeerInfo + "\nqueryPeerInfo:" + queryPeerInfo);
            return;
        }

        if (queryPeerInfo != null) {
            String controlString = buildPeerInfoString(queryPeerInfo);
            // queryvmac is placed first so the receiver's STUN_REPLY case can store the details
            // under the right MAC.
            controlString = "queryvmac" + "=" + MacUtils.bytesToHex(queryViturlAddress) + "," + controlString;

            destPeer = srcPeerInfo;
            sendControlTo(destPeer.getRemoteAddress(), destPeer.getPort(), TYPE_STUN_REPLY, controlString, destPeer.getChannel());

            if (log.isDebugEnabled()) {
                log.debug("Send stun infor reply.\ncontrolInfo:" + controlString);
            }
        }
    }

    /**
     * Creates or updates a peer record from the key set produced by buildPeerInfoString; a client
     * that is not ready ignores all such data.
     */
    private static final void saveStunInfo(byte[] vmac, String controlString, DatagramPacket datagramPacket) throws Exception {
        PeerInfo peerInfo = null;
        PeerInfo localInfo = PeerInfo.getLocalInfo();
        if ((!localInfo.isReady()) && (localInfo.isClient())) {
            return;
        }

        boolean isSelf = false;

        String name = DelimitedProperties.getString(controlString, "username");
        int mode = DelimitedProperties.getInt(controlString, "mode");

        // A record is treated as self when the user name matches the local display name, or when
        // the MAC already maps to the local record.
        if (name.equals(localInfo.getDisplayName())) {
            isSelf = true;
        }

        PeerInfo target = PeerInfo.findByMac(vmac);
        if ((target != null) && (target.isLocal()) && (!isSelf)) {
            log.warn("The local user name is empty!");
            isSelf = true;
        }

        // With option B on, a name for which isAllowed is true and mode 1, only self records with
        // a non-empty name continue.
        if ((ClientState.getInstance().isOptionB()) && (AccessControl.getInstance().isAllowed(name)) &&
                (mode == 1)) {
            if (!isSelf) {
                return;
            }

            if ((name == null) || (name.equals(""))) {
                return;
            }
        }

        String publichost = DelimitedProperties.getString(controlString, "publichost");

        String virtualip = DelimitedProperties.getString(controlString, "virtualip");

        // The port fields are parsed strictly; a missing or non-numeric value throws, and the
        // exception goes to the caller.
        int publicport = Integer.parseInt(DelimitedProperties.getString(controlString, "publicport"));
        String privateips = DelimitedProperties.getString(controlString, "privateips");
        int privateport = Integer.parseInt(DelimitedProperties.getString(controlString, "privateport"));
        String nattype = DelimitedProperties.getString(controlString, "nattype");
        String protocol = DelimitedProperties.getString(controlString, "protocol");
        String bridgeip = DelimitedProperties.getString(controlString, "bridgeip");
        String osname = DelimitedProperties.getString(controlString, "os.name");
        String osversion = DelimitedProperties.getString(controlString, "os.version");
        if (log.isDebugEnabled()) {
            log.debug("save stun infor./" + controlString + "/");
        }

        // In client mode, details without a usable public host, including the text "null", are
        // ignored.
        if ((ClientState.getInstance().isClientMode()) &&
                ((publichost == null) ||
                        (publichost.equals("")) ||
                        (publichost.equals("null")))) {
            return;
        }

        if (isSelf) {
            peerInfo = localInfo;
            peerInfo.setType(1);
        } else {
            peerInfo = PeerInfo.findByMac(vmac);
            // Type-1 records that are not self are only touched; incoming details never overwrite
            // them.
            if ((peerInfo != null) && (peerInfo.getType() == 1)) {
                peerInfo.touch();
                return;
            }

            if (peerInfo == null) {
                peerInfo = PeerInfo.obtainByMac(vmac);
            }
        }

        peerInfo.setUserName(name);
        peerInfo.setHostname(virtualip);

        if (osname != null) {
            peerInfo.setTag(osname);
        }

        if (osversion != null) {
            peerInfo.setRouteTable(osversion);
        }

        // Mode-1 details in client mode use the advertised public endpoint, with the local record
        // taking the host only when it has none yet. Otherwise the endpoint is the packet source,
        // or the server's own address when a proxy type is set.
        if ((mode == 1) &&
                (ClientState.getInstance().isClientMode())) {
            if (peerInfo.isLocal()) {
                if (peerInfo.getRemoteAddress() == null)
                    peerInfo.setRemoteHost(publichost);
            } else {
                peerInfo.setRemoteHost(publichost);
            }
            peerInfo.setPort(publicport);
        } else {
            if (ConfigProperties.getInt("proxyType", 0) == 0) {
                peerInfo.setRemoteHost(datagramPacket.getAddress().getHostAddress());

                peerInfo.setPort(datagramPacket.getPort());
            } else {
                peerInfo.setRemoteHost(localInfo.getInetAddress().getHostAddress());
                peerInfo.setPort(localInfo.getMss());
            }
            if (log.isDebugEnabled())
                log.debug("peerInfo.setPublicPort:" + peerInfo.getPort());
            peerInfo.setMode(mode);

            if ((AccessControl.getInstance().isAllowed(peerInfo.getDisplayName())) &&
                    (peerInfo.isClient())) {
                peerInfo.setSecure(true);
            }

            // Every record passing through this branch becomes type 1, which protects it from
            // being overwritten above and from release in syncAllPeers.
            peerInfo.setType(1);
            if (bridgeip == null) {
                peerInfo.setDynamic(false);
            } else {
                peerInfo.setDynamic(true);
                peerInfo.setSecretKey(bridgeip);
            }

        }

        if (!peerInfo.isLocal()) {
            peerInfo.setMacAddress(vmac);

            peerInfo.setLabel(privateips);
            peerInfo.setMtu(privateport);
            peerInfo.setKeepAliveString(nattype);
            peerInfo.setProtocol(protocol);
            peerInfo.touch();

            if ((AccessControl.getInstance().isAllowed(peerInfo.getDisplayName())) && (peerInfo.isClient())) {
                peerInfo.setSecure(true);
            }

            // The NAT handshake starts only for non-secure, non-type-1 client records on UDP.
            if ((!peerInfo.isSecure()) && (peerInfo.getType() != 1) && (peerInfo.isClient()) &&
                    (peerInfo.isUdp())) {
                XnatHandshakeManager.getInstance().startHandshakeWorker(peerInfo);
            }
        }

        // The ping runs for at most 3 seconds, and only when the hostname passes isAddressLiteral.
        if ((PlatformUtils.isPingOnPeerUpdate()) && (!peerInfo.isLocal()) && (isAddressLiteral(peerInfo.getHostname()))) {
            String ping = "ping " + peerInfo.getHostname();
            ProcessRunner.runWithTimeout(ping, 3000L, false);
        }

        EventMessage.postEvent(7);
        EventMessage.postEvent(3);
    }

    private static boolean isAddressLiteral(String address) {
        // Accepts only non-null text made of hex digits, dots and colons, so a dotted IPv4 literal
        // passes but a name like vpn-host does not.
        return (address != null) && address.matches("[0-9A-Fa-f.:]+");
    }
}
