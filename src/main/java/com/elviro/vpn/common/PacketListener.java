package com.elviro.vpn.common;

import java.net.DatagramPacket;

/**
 * Listener for incoming packets
 * 
 */
public interface PacketListener {
    /**
     * Called for each received packet.
     */
    void onPacketReceived(int size, byte[] data, String address, byte[] macId,
        DatagramPacket packet);
}
