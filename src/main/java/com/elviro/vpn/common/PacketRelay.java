/*
 * Runnable that forwards one packet buffer to every peer except its sender, found by comparing
 * sourceId with each peer's MAC address. A non-client local peer sends to every ready remote peer
 * over that peer's main channel and port. A client local peer sends only while it is connected,
 * and only to type-1 remote peers not marked secure, using their effective address, window value
 * and backup channel.
 */
package com.elviro.vpn.common;

import app.net2.UdpSender;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.type.PeerInfo;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

/**
 * Relay packets to all peers except the source
 */
public class PacketRelay implements Runnable {

    private static Logger logger = LogConfig.getLogger(PacketRelay.class);    
    /**
     * Shared source buffer; each send gets a fresh clone of it, so every send works on its own
     * copy.
     */
    byte[] data;
    int offset;
    int length;
    byte[] sourceId;

    public PacketRelay(byte[] req, int loc, int cnt, byte[] sourceId) {        
        this.data = req;
        this.offset = loc;
        this.length = cnt;
        this.sourceId = sourceId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
 
        PeerInfo localPeer = PeerInfo.getLocalInfo();

        if (logger.isDebugEnabled()) {
            logger.debug("Send all peers.");
        }
        
        byte[] peerData;
        // Send packet to all peers - except the originating peer
        PeerInfo[] peers = PeerInfo.getPeers();

        for (int i = 0; i < peers.length; i++) {
            PeerInfo peer = peers[i];

            // Empty slots and removed peers are skipped before any mode check.
            if (peer == null || peer.isRemoved()) {
                continue;
            }

            if (!localPeer.isClient()) {
                if ((!peer.isLocal()) && (peer.isReady())
                    && (!ByteUtil.arraysEqual(sourceId, peer.getMacAddress()))) {

                    peerData = data.clone();
                    UdpSender.sendPacket(peerData, offset, length, peer
                        .getRemoteAddress(), peer.getPort(), peer.getChannel(),
                        false);
                }

            } else {
                // not secure
                if ((!peer.isLocal()) && (localPeer.isConnected())
                    && (!peer.isSecure())
                    && (!ByteUtil.arraysEqual(sourceId, peer.getMacAddress()))
                    && peer.getType() == 1) {
                    if (logger.isDebugEnabled()) {
                        logger
                            .debug("Ready to send package to this peer:" + peer);
                    }

                    peerData = data.clone();
                    // On the client path the window value goes in the port position and the backup
                    // channel is used in place of the main one.
                    UdpSender.sendPacket(peerData, offset, length, peer
                        .getEffectiveAddress(), peer.getWindow(), peer
                        .getBackupChannel(), false);

                }
            }
        }

    }

}
