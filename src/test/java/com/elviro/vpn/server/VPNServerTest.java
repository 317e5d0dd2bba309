package com.elviro.vpn.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.crypto.PbeCipher;
import app.i18n.LocalizedMessages;
import app.net2.PacketQueue;
import app.net2.UdpListenerManager;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.type.PacketBinding;
import com.elviro.vpn.common.type.PeerInfo;

import event.ServerEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The headless server started as its own program in a temporary directory and a network namespace
 * of its own (so its IP forwarding setting stays there), reached over a veth pair by an in-process
 * registration and by the console client program. Needs root, /dev/net/tun, iproute2 and
 * net-tools' ifconfig (the server and the console client each open a TAP device).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VPNServerTest {
	static final String NS = "engine-v" + ProcessHandle.current().pid() % 10000, SERVER = "192.168.214.2", TAP = "engs0";
	static final int UDP = 25000, TCP = 25001;
	static File dir;
	static Process server;

	/** Runs a command and returns its output; it must succeed. */
	public static String sh(String command) throws Exception {
		Process p = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(command + ": " + out, 0, p.waitFor());
		return out;
	}

	/**
	 * Joins two network namespaces, made here (null: this one), by a veth pair named after them,
	 * with the given /24 addresses.
	 */
	public static void join(String ns1, String address1, String ns2, String address2) throws Exception {
		String[] ns = { ns1, ns2 }, address = { address1, address2 }, dev = { ns1 == null ? ns2 + "h" : ns1, ns2 };
		sh("ip link add " + dev[0] + " type veth peer name " + dev[1]);
		for (int i = 0; i < 2; i++) {
			String ip = "ip ";
			if (ns[i] != null) {
				sh("ip netns add " + ns[i]);
				sh("ip link set " + dev[i] + " netns " + ns[i]);
				ip = "ip -n " + ns[i] + " ";
				sh(ip + "link set lo up");
			}
			sh(ip + "addr add " + address[i] + "/24 dev " + dev[i]);
			sh(ip + "link set " + dev[i] + " up");
		}
	}

	/**
	 * Starts a main of vpnx.jar (and its arguments) in dir (with the native core, the TLS stores
	 * and the given config file) after the command words in front, if any; output to main.out.
	 */
	public static Process start(File dir, String main, String configFile, String config, String... front)
			throws IOException {
		new File(dir, "default").mkdirs();
		for (String f : new String[] { "libvpnxcore.so", "default/serverkeystore", "default/clienttruststore" }) {
			Files.copy(new File("..", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		try (FileWriter w = new FileWriter(new File(dir, configFile))) {
			w.write(config);
		}
		List<String> command = new ArrayList<String>(Arrays.asList(front));
		command.addAll(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(main.split(" ")));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, main + ".out")).start();
	}

	/** Waits until the program's output holds the text; returns the output. */
	public static String await(File dir, String main, String text) throws Exception {
		File out = new File(dir, main + ".out");
		String s = "";
		for (int i = 0; i < 300 && !s.contains(text); i++) {
			Thread.sleep(100);
			s = new String(Files.readAllBytes(out.toPath()));
		}
		assertTrue(s, s.contains(text));
		return s;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		join(null, "192.168.214.1", NS, SERVER);
		dir = Files.createTempDirectory("engine-server").toFile();
		server = start(dir, "com.elviro.vpn.server.VPNServer", "config_server.properties", "device=" + TAP
				+ "\nlocalVirtualAddress=10.213.77.1\nvirtualNetworkMask=255.255.255.0\nmultiListener=protocol=udp,port="
				+ UDP + ";protocol=tcp,port=" + TCP + "\nallowRegisterNewAccountFromNetwork=true"
				+ "\naccessControlMode=BLACKLIST\nddnsEnable=true\n", "ip", "netns", "exec", NS);
		// DDNS is on without a host name: the DDNS poll task says so on its first poll.
		await(dir, "com.elviro.vpn.server.VPNServer", "Please check you ddns setting");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
		UdpListenerManager.getInstance().removeAll();
		sh("ip netns del " + NS);
	}

	/** The poll tasks run: startServer waited for the DDNS task's first poll. */
	@Test
	public void test1ServerStartsDeviceListenersAndPollTasks() throws Exception {
		String tap = sh("ip -n " + NS + " -4 addr show dev " + TAP);
		assertTrue(tap, tap.contains(",UP") && tap.contains("inet 10.213.77.1/24"));
		String udp = sh("ip netns exec " + NS + " ss -uln");
		assertTrue(udp, udp.contains(":" + UDP + " "));
		new Socket(SERVER, TCP).close();
	}

	/** Registers as RegisterAccountPanel does: VpnControl.sendServerConfig from a started client. */
	static ServerEvent register(PacketQueue queue, LinkedBlockingQueue<ServerEvent> events, String name,
			String password) throws Exception {
		Properties p = new Properties();
		p.setProperty("username", name);
		p.setProperty("password", password);
		p.setProperty("email", name + "@example.org");
		p.setProperty("fullname", "Test " + name);
		p.setProperty("address", "Street 1");
		VpnControl.sendServerConfig(p);
		PacketBinding reply = null;
		for (int i = 0; i < 100 && reply == null; i++) {
			Thread.sleep(50);
			reply = (PacketBinding) queue.poll();
		}
		assertNotNull("no reply", reply);
		DatagramPacket packet = reply.getPacket();
		// as the client's LinkReader hands a control packet on
		VpnControl.handleControlMessage(PeerInfo.getLocalInfo(),
				ByteUtil.copyRange(packet.getData(), packet.getOffset(), packet.getLength()), packet, reply.getChannel());
		for (ServerEvent e; (e = events.poll(5, TimeUnit.SECONDS)) != null;) {
			if (e.subtype == 12) {
				return e;
			}
		}
		throw new AssertionError("no event 12");
	}

	@Test
	public void test2RegistrationCreatesUserWithEncryptedPasswordAndPoolAddress() throws Exception {
		ClientState.getInstance().setMode(1);
		PeerInfo me = PeerInfo.getLocalInfo();
		me.setMode(1);
		me.setMacAddress(new byte[] { 2, 0, 0x13, 0x77, 0, 2 });
		me.setComment(LocalizedMessages.getBundleString("about", "versionNumber"));
		me.setInetAddress(InetAddress.getByName(SERVER));
		me.setMss(UDP);
		PacketQueue queue = new PacketQueue(100, "test");
		me.setChannel(UdpListenerManager.getInstance().startListeners(queue, "protocol=udp,port=0").getSocket());
		LinkedBlockingQueue<ServerEvent> events = new LinkedBlockingQueue<ServerEvent>();
		EventDispatcher.getInstance().addListener(events::add);

		assertEquals(1, register(queue, events, "bob", "pw1").detailType);
		ServerEvent taken = register(queue, events, "bob", "pw2");
		assertEquals(-1, taken.detailType);
		assertTrue(taken.detail, taken.detail.endsWith(LocalizedMessages.getBundleString("vpn", "userExist")));

		Thread.sleep(1000); // the database writes its log within 500 ms
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + dir + "/db/vpnx;readonly=true;hsqldb.lock_file=false", "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select password, ip from User where username='bob'")) {
			assertTrue(rs.next());
			assertTrue(rs.getString(1).startsWith("ENC:"));
			assertEquals("pw1", PbeCipher.getInstance().decrypt(rs.getString(1).substring(4)));
			assertTrue(rs.getString(2), rs.getString(2).matches("10\\.213\\.77\\.([2-9]|[1-9][0-9]+)"));
			assertTrue(!rs.next());
		}
	}

	/** The console client as its README command runs it, with the password LoginDialog saves. */
	static String consoleLogin(String password, String expected) throws Exception {
		File client = new File(dir, "client");
		String main = "com.elviro.vpn.common.VPNConsoleClient";
		Process p = start(client, main, "config_client.properties", "remoteHost=" + SERVER + "\nremotePort=" + UDP
				+ "\nmultiListener=protocol=udp,port=0\ndevice=engc" + NS.substring(8) + "\nuserName=bob\npassword="
				+ PbeCipher.getInstance().encrypt(password) + "\n");
		try {
			return await(client, main, expected);
		} finally {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void test3ConsoleClientIsRefusedForWrongPasswordAndByTheLicenceForTheRightOne() throws Exception {
		consoleLogin("nope", "VPNConsoleClient - " + LocalizedMessages.getBundleString("vpn", "loginUserNameOrPasswordError"));
		consoleLogin("pw1", LocalizedMessages.getBundleString("vpn", "serverAppearsToBeFull"));
	}
}
