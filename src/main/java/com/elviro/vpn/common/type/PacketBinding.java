/*
 * Pairs one DatagramPacket with the PacketTransport it is linked to, so both can be passed as a
 * single mutable value; the constructor sets both and either can be replaced through its setter.
 */
package com.elviro.vpn.common.type;

import app.net2.PacketTransport;

import java.net.DatagramPacket;

public class PacketBinding {
	DatagramPacket packet = null;
	PacketTransport channel = null;

	public PacketBinding(DatagramPacket packet, PacketTransport channel) {
		this.packet = packet;
		this.channel = channel;
	}

	public DatagramPacket getPacket() {
		return packet;
	}

	public void setPacket(DatagramPacket packet) {
		this.packet = packet;
	}

	public PacketTransport getChannel() {
		return channel;
	}

	public void setChannel(PacketTransport channel) {
		this.channel = channel;
	}
}
