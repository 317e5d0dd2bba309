/*
 * Keeps peer liveness and connection state current from heartbeats. onHeartbeat runs for each
 * incoming heartbeat: it refreshes the sender's address and, when the local mode is 0,
 * acknowledges it. poll runs on each tick. In client mode it re-resolves the server name and sends
 * NAT check, route or login traffic; outside client mode it periodically compares active peers
 * with the license. In both cases it releases any non-local peer whose last access is older than
 * VpnControl.heartbeatTimeoutMillis. resetLocalPeer clears the local peer's connection state and
 * routes when the server is lost or can't be resolved.
 */
package com.elviro.vpn.common;

import app.license.LicenseManager;
import app.logging.LogConfig;
import app.net2.PacketTransport;
import app.poll.PollTaskBase;
import nat.NatChecker;
import route.RouteManager;

import com.elviro.vpn.common.type.PeerInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Heart beat task
 * 
 */
public class HeartbeatTask extends PollTaskBase {

    private static Logger logger = LogConfig.getLogger(HeartbeatTask.class);
    private static HeartbeatTask instance = null;
    /**
     * Counts heartbeats acknowledged in mode 0; every tenth one posts EVENT_RESEND and the count
     * restarts at zero.
     */
    private int ackCounter = 0;
    /**
     * Consecutive failures to resolve the server host name; reset to zero on a successful lookup.
     */
    private int resolveFailures = 0;
    /**
     * Poll count on a non-client peer between license checks.
     */
    private int idleTicks = 0;
    /**
     * Never changed here, so it stays true; it gates the P2P fallback and keeps type-1 client
     * peers alive on timeout.
     */
    private boolean p2pEnabled = true;

    public static HeartbeatTask getInstance() {
        if (instance == null) {
            instance = new HeartbeatTask();
            // The heartbeat period in milliseconds becomes the tick limit by integer division by
            // 1000, so 30000 gives 30.
            instance.setLimit((int) VpnControl.heartbeatMillis / 1000);
        }
        return instance;
    }

    private HeartbeatTask() {

    }

    /**
     * @param deviceHash device hash code
     * @param address address
     * @param pkt initial packet
     */
    public void onHeartbeat(byte[] deviceHash, String address,
        DatagramPacket pkt) {

        // Heartbeats whose device hash matches no known peer are ignored.
        PeerInfo info = PeerInfo.findByMac(deviceHash);

        if (logger.isDebugEnabled()) {
            logger.debug("Processing heartbeat from :" + info);
        }

        if (info != null) {

            VpnControl.updatePeerAddress(info, pkt);

            // Only a local peer in mode 0 acknowledges the heartbeat; the reply passes the device
            // hash as both arguments.
            if (PeerInfo.getLocalInfo().getMode() == 0) {

                // send ACK to heart beat
                VpnControl.sendStunReply(deviceHash, deviceHash);

                ackCounter++;
                // Example: the tenth acknowledgement posts EVENT_RESEND and sets the counter back
                // to 0, so there is one resend event per ten acknowledgements.
                if (ackCounter >= 10) {
                    EventMessage.postEvent(EventCodes.EVENT_RESEND);
                    ackCounter = 0;
                }
            }
        }
    }

    /**
     *  anybody there?
     */
    public void poll() {

        // When tick() returns false, nothing else in this poll runs, including the timeout scan.
        if (!tick()) {
            return;
        }

        PeerInfo localPeer = PeerInfo.getLocalInfo();

        if (ClientState.getInstance().isClientMode()) {
            try {
                // The server address is re-resolved only while the local peer is not ready or is
                // connected.
                if (!localPeer.isReady() || localPeer.isConnected()) {
                    localPeer.setInetAddress(InetAddress.getByName(localPeer
                        .getIfaceName()));
                    resolveFailures = 0;
                }
            } catch (UnknownHostException e) {
                resolveFailures++;
                // Only the sixth consecutive failure or a later one logs an error, and then the
                // local peer is reset if fewer than 2 peers are active. Earlier failures are
                // retried on later polls.
                if (resolveFailures> 5 )
                {
                    logger.error("Cann't resolve the VPN Server("
                            + localPeer.getIfaceName()
                            + ").Please check your network.");
                    if (PeerInfo.getActiveCount() < 2 )
                    {
                        resetLocalPeer(false);
                    }
                }
                else{
                    if (logger.isDebugEnabled()){
                        logger.debug("Cann't resolve the host("+ localPeer.getIfaceName()+ ").Client will retry.");
                    }
                }
                
            }
            // A ready, unconnected client starts a NAT check. It sends a route request first only
            // when useNewHeartBeatMechanism is false, which is not the default. Otherwise a UDP
            // local peer resends its login request.
            if (localPeer.isReady() && !localPeer.isConnected()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Send heartbeat information.");
                }
                if (!ConfigProperties
                    .getBoolean("useNewHeartBeatMechanism", true)) {
                    VpnControl.sendRouteRequest();
                }
                NatChecker.getInstance().startNatCheck();

            } else if (localPeer.isUdp()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Send login information.");
                }
                VpnControl.sendLoginRequest();
            }

        }

        if (localPeer.isClient()) {

            // A client with fewer than 2 active peers that is not ready, or is connected, is reset
            // and skips the timeout scan.
            if ((!localPeer.isReady() || localPeer.isConnected())
                && (PeerInfo.getActiveCount() < 2)) {
                resetLocalPeer(false);
                return;
            }
        }

        else {
            // The check runs on every 1082nd poll that passes tick, because idleTicks must climb
            // from 0 to 1081 first. More active peers than license seats posts EVENT_PEER_TIMEOUT,
            // and an invalid license posts EVENT_SERVER_TIMEOUT.
            if (idleTicks > 1080) {
                if (PeerInfo.getActiveCount() > LicenseManager.getInstance()
                    .getLicense().getSeats()) {
                    EventMessage.postEvent(EventCodes.EVENT_PEER_TIMEOUT);
                }
                if (!LicenseManager.getInstance().isValid()) {
                    EventMessage.postEvent(EventCodes.EVENT_SERVER_TIMEOUT);
                }
                idleTicks = 0;
            } else {
                idleTicks++;
            }
        }

        PeerInfo[] peers = PeerInfo.getPeers();
        // Taken once, so every peer in the scan is compared against the same moment.
        long time = System.currentTimeMillis();

        for (int i = 0; i < peers.length; i++) {
            PeerInfo info = peers[i];

            if ((info != null) && (!info.isRemoved()) && (!info.isLocal())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("check time. time=" + (time - info.getLastAccess()));
                }

                if (time - info.getLastAccess() > VpnControl.heartbeatTimeoutMillis) {
                    if (localPeer.isClient()) {

                        // check if server still alive
                        if (!info.isClient()) {
                            logger.warn("Can't get sever heart beat, we recommand you to check your network! Client will try to reconnect to the server("
                                + localPeer.getIfaceName()
                                + "/"
                                + localPeer.getMss() + ") automatically");
                            PeerInfo.releasePeer(info);

                            if (p2pEnabled && localPeer.isUdp()
                                && localPeer.getSendCount() == 1) {
                                localPeer.setConnected(true);
                                logger.warn("Begin P2P exchange.");
                            } else {
                                resetLocalPeer(true);
                            }
                        } else {
                            // Timed-out client peers of type 1 are kept while P2P is on; all
                            // others are released.
                            if (p2pEnabled && (info.getType() == 1)) {

                            } else {
                                PeerInfo.releasePeer(info);
                            }                            
                        }
                    } else {

                        if (logger.isInfoEnabled()) {
                            logger.info("Can't get the heartbeat from :"
                                + info.getDisplayName()
                                + ". So release the resource of the peer.");
                        }
                        // Outside client mode, every timed-out remote peer is released.
                        PeerInfo.releasePeer(info);
                    }
                }
            }
        }
    }

    /**
     * Clears hostname, remote host, ready flag and type, posts EVENT_RESET_LOCAL_PEER and deletes
     * all routes. For non-UDP transport it also closes the channel connection, logging an
     * IOException without rethrowing it. The trace argument controls only the final warning.
     */
    private void resetLocalPeer(boolean trace) {

        PeerInfo localPeer = PeerInfo.getLocalInfo();
        localPeer.setHostname("");
        localPeer.setRemoteHost(null);
        localPeer.setReady(false);
        localPeer.setType(0);
        EventMessage.postEvent(EventCodes.EVENT_RESET_LOCAL_PEER);
        RouteManager.deleteAllRoutes();

        if (!localPeer.isUdp()) {
            try {
                PacketTransport sock = localPeer.getChannel();
                if (sock != null) {
                    sock.closeConnection(localPeer.getInetAddress(),
                            localPeer.getMss());
                }
            } catch (IOException ioe) {
                logger.error("Release socket resource error!");
            }
        }

        if (trace) {
            logger.warn("Reset local peer information.");
        }
    }

}
