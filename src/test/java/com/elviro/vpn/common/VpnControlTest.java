package com.elviro.vpn.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.crypto.Md5Signer;
import app.i18n.LocalizedMessages;
import app.net2.DatagramSocketFactory;
import app.net2.MacUtils;
import app.net2.PacketTransport;
import app.persistence.DataAccess;
import app.persistence.SessionHolder;

import com.elviro.common.ByteUtil;
import com.elviro.common.DelimitedProperties;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.HibernateUtil;
import com.elviro.vpn.server.IdAllocator;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The control protocol behind the licence check: the server's handling of a peer already in
 * PeerInfo, its login comparison, and a client taking the login reply and ifconfig reply a server
 * sends. Runs in Surefire's working directory (the database lands in db/ there).
 */
public class VpnControlTest {
	static final byte[] SERVER_MAC = { 2, 0, 0x13, 0, 0, 1 }, CLIENT_MAC = { 2, 0, 0x13, 0, 0, 2 };
	static final String VERSION = LocalizedMessages.getBundleString("about", "versionNumber");
	PacketTransport server, client;

	@Before
	public void openSockets() throws Exception {
		server = DatagramSocketFactory.create(0, 0, 4, true);
		client = DatagramSocketFactory.create(0, 0, 4, true);
	}

	@After
	public void closeSockets() {
		server.close();
		client.close();
		PeerInfo.removeAll();
		ClientState.getInstance().setMode(1);
	}

	/** The local peer as VpnManager sets it up in server mode. */
	static PeerInfo serverMode() {
		PeerInfo.removeAll();
		ClientState.getInstance().setMode(0);
		PeerInfo local = PeerInfo.getLocalInfo();
		local.setMode(0);
		local.setMacAddress(SERVER_MAC);
		local.setHostname("10.213.79.1");
		local.setNetmask("255.255.255.0");
		local.setComment(VERSION);
		local.setProtocol("udp");
		return local;
	}

	DatagramPacket fromClient() {
		return new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), client.getLocalPort());
	}

	/** Hands the server a control message from CLIENT_MAC, as its LinkReader does. */
	void send(PeerInfo local, int type, String text) throws Exception {
		byte[] body = ("srcvmac=" + MacUtils.bytesToHex(CLIENT_MAC) + "," + text).getBytes();
		VpnControl.handleControlMessage(local, ByteUtil.concat(VpnControl.CONTROL_HEADER,
				ByteUtil.concat(ByteUtil.intToBytesBigEndian(type), body)), fromClient(), server);
	}

	/** The next control message the client socket receives, which must be of the given type. */
	DatagramPacket receive(int type) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1600], 50, 1550);
		client.receive(p);
		assertEquals(type, ByteUtil.bytesToIntBigEndian(ByteUtil.copyRange(p.getData(), p.getOffset() + 16, 4)));
		return p;
	}

	static String text(DatagramPacket p) {
		return new String(p.getData(), p.getOffset() + 20, p.getLength() - 20);
	}

	/** A user in the server's database under a fresh name starting with the given one. */
	static User saveUser(String name, String password, String ip) throws Exception {
		User user = new User(name + System.nanoTime() % 100000, password, ip, 4);
		user.setUid(IdAllocator.allocateIds(SessionHolder.getSession(), "User", "id", 1)[0]);
		DataAccess.save(user);
		return user;
	}

	PeerInfo knownClient(String name) {
		PeerInfo peer = PeerInfo.obtainByMac(CLIENT_MAC);
		peer.setUserName(name);
		peer.setMode(1);
		peer.setHostname("10.213.79.5");
		peer.setRemoteHost("127.0.0.1");
		peer.setPort(client.getLocalPort());
		peer.setChannel(server);
		peer.setProtocol("udp");
		peer.setReady(true);
		return peer;
	}

	@Test(timeout = 20000)
	public void serverAnswersPeerRequestAndStunQueryAndReleasesPeerOnLogout() throws Exception {
		PeerInfo local = serverMode();
		knownClient("carol");

		send(local, VpnControl.TYPE_PEER_REQUEST, "");
		String allPeers = DelimitedProperties.getString(text(receive(VpnControl.TYPE_ALL_PEERS)), "allpeers");
		assertTrue(allPeers, allPeers.contains(MacUtils.bytesToHex(CLIENT_MAC)));
		assertTrue(allPeers, allPeers.contains(MacUtils.bytesToHex(SERVER_MAC)));

		send(local, VpnControl.TYPE_STUN_QUERY, "queryvmac=" + MacUtils.bytesToHex(CLIENT_MAC));
		String reply = text(receive(VpnControl.TYPE_STUN_REPLY));
		assertEquals(MacUtils.bytesToHex(CLIENT_MAC), DelimitedProperties.getString(reply, "queryvmac"));
		assertEquals("carol", DelimitedProperties.getString(reply, "username"));
		assertEquals("10.213.79.5", DelimitedProperties.getString(reply, "virtualip"));

		send(local, VpnControl.TYPE_LOGOUT, "");
		assertNull(PeerInfo.findByMac(CLIENT_MAC));
	}

	@Test(timeout = 20000)
	public void serverComparesMd5OfStoredPasswordAndThenAppliesTheSeatLimit() throws Exception {
		PeerInfo local = serverMode();
		int mode = AccessControl.getInstance().getMode();
		AccessControl.getInstance().setMode(AccessControl.MODE_BLACKLIST);
		try {
			// A password stored before encryption was used (plain text): the login rewrites it as ENC:.
			String name = saveUser("dave", "s3cret", "10.213.79.9").getUsername();
			String login = "username=" + name + ",version=" + VERSION + ",password=";

			send(local, VpnControl.TYPE_LOGIN_REQUEST, login + Md5Signer.getDefault().signBase64("wrong"));
			assertEquals("0", DelimitedProperties.getString(text(receive(VpnControl.TYPE_LOGIN_REPLY)), "logincode"));

			send(local, VpnControl.TYPE_LOGIN_REQUEST, login + Md5Signer.getDefault().signBase64("s3cret"));
			assertEquals("-4", DelimitedProperties.getString(text(receive(VpnControl.TYPE_LOGIN_REPLY)), "logincode"));
			assertTrue(HibernateUtil.findUserByName(name).getPassword().startsWith("ENC:"));
		} finally {
			AccessControl.getInstance().setMode(mode);
		}
	}

	/** A user saved without e-mail, name or address; a personal info update that lacks the address. */
	@Test(timeout = 20000)
	public void serverAnswersUserInfoAndRefusesAnIncompleteUpdate() throws Exception {
		PeerInfo local = serverMode();
		User user = saveUser("frank", "x", "10.213.79.11");
		user.setAddress(null);
		DataAccess.merge(user);
		knownClient(user.getUsername());

		send(local, VpnControl.TYPE_USER_INFO_REQUEST, "");
		assertEquals(VERSION, DelimitedProperties.getString(text(receive(VpnControl.TYPE_USER_INFO_REPLY)), "version"));

		send(local, VpnControl.TYPE_PROPERTIES_PUSH, "password=new,email=frank@example.org,fullname=Frank Smith");
		assertEquals("0", DelimitedProperties.getString(text(receive(VpnControl.TYPE_USER_UPDATE_REPLY)), "returncode"));
		assertEquals("", HibernateUtil.findUserByName(user.getUsername()).getEmail());
	}

	/** A handshake reply naming a peer moves the peer only with the data of that peer's pre-handshake reply. */
	@Test(timeout = 20000)
	public void clientTakesAHandshakeReplyOnlyWithThePeersHandshakeData() throws Exception {
		PeerInfo.removeAll();
		ClientState.getInstance().setMode(1);
		PeerInfo local = PeerInfo.getLocalInfo();
		local.setMode(1);
		local.setMacAddress(SERVER_MAC);
		PeerInfo peer = knownClient("gina");
		String moved = "handshakedata=1234,handshakeaddress=127.0.0.9,handshakeport=40000";
		send(local, VpnControl.TYPE_C2C_HANDSHAKE_REPLY, moved);
		assertEquals("127.0.0.1", peer.getEffectiveAddress().getHostAddress()); // still its remote address

		send(local, VpnControl.TYPE_C2C_PRE_HANDSHAKE_REPLY, "handshakedata=1234,preferxnatip=127.0.0.1,preferxnatport=40000");
		send(local, VpnControl.TYPE_C2C_HANDSHAKE_REPLY, moved);
		assertEquals("127.0.0.9", peer.getEffectiveAddress().getHostAddress());
	}

	/**
	 * Needs root, /dev/net/tun and net-tools (ifconfig, route): the address and the route are set
	 * on a TAP device.
	 */
	@Test(timeout = 30000)
	public void clientTakesLoginReplyAndIfconfigReplyAndSetsAddressAndRoutes() throws Exception {
		// What the server sends a client that logged in: login reply 1, then ifconfig reply.
		PeerInfo local = serverMode();
		knownClient("erin");
		local.setRemoteHost("127.0.0.1");
		ConfigProperties.setString("clientRoute", "network=10.213.81.0,netmask=255.255.255.0,gateway=10.213.80.1;");
		User user = saveUser("erin", "x", "10.213.80.7");
		VpnControl.sendLoginReply(CLIENT_MAC, 1, "Login successfully!", null, server);
		byte[] loginReply = bytes(receive(VpnControl.TYPE_LOGIN_REPLY));
		VpnControl.sendIfconfigReply(CLIENT_MAC, user.getUsername());
		byte[] ifconfigReply = bytes(receive(VpnControl.TYPE_IFCONFIG_REPLY));
		ConfigProperties.removeKey("clientRoute");

		// The client, its TAP device open as VpnManager opens it.
		Files.copy(new File("../libvpnxcore.so").toPath(), new File("libvpnxcore.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		PeerInfo.removeAll();
		ClientState.getInstance().setMode(1);
		local = PeerInfo.getLocalInfo();
		local.setMode(1);
		local.setUserName("erin");
		local.setMacAddress(CLIENT_MAC);
		local.setProtocol("udp");
		String tap = IpConfigurator.getInstance().openTunDevice("engc" + System.nanoTime() % 1000, false);
		local.setNicName(tap);
		try {
			ClientState.getInstance().setStatus(0);
			VpnControl.handleControlMessage(local, loginReply, fromClient(), client);
			assertEquals(1, ClientState.getInstance().getStatus());
			VpnControl.handleControlMessage(local, ifconfigReply, fromClient(), client);
			assertEquals("10.213.80.7", local.getHostname());
			// /proc/net/route: interface, destination and gateway in little-endian hex
			String route = tap + "\t0051D50A\t0150D50A", routes = "";
			for (int i = 0; i < 100 && !routes.contains(route); i++) {
				Thread.sleep(100);
				routes = new String(Files.readAllBytes(new File("/proc/net/route").toPath()));
			}
			assertTrue(routes, routes.contains(route));
			assertEquals("10.213.80.7", NetworkInterface.getByName(tap).getInterfaceAddresses().stream()
					.filter(a -> a.getAddress().getAddress().length == 4).findFirst().get().getAddress().getHostAddress());
		} finally {
			TunTap.getInstance().closeAdapter();
		}
	}

	static byte[] bytes(DatagramPacket p) {
		return ByteUtil.copyRange(p.getData(), p.getOffset(), p.getLength());
	}
}
