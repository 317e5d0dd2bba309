/*
 * Runs the client's login and registration against a server simulated on a loopback UDP transport.
 * Class setup copies the native library, builds the window and points the login form at that
 * transport's port. Each test starts answer before the form action, so a background thread is
 * already waiting for the client's request. It matches the request by control type, sends back a
 * control reply when one is given, and yields the request text for checks. The VPN service a login
 * starts is shut down after each test.
 */
package com.elviro.vpn.gui;

import static com.elviro.vpn.gui.Gui.dialog;
import static com.elviro.vpn.gui.Gui.field;
import static com.elviro.vpn.gui.Gui.find;
import static com.elviro.vpn.gui.Gui.message;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.net2.DatagramSocketFactory;
import app.net2.MacUtils;
import app.net2.PacketTransport;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.VpnControl;
import com.elviro.vpn.common.VpnManager;

import gui.chat.ChatPanel;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login and registration from the login form through the client service it starts (a TAP device:
 * root and /dev/net/tun; a display: xvfb-run). The server is played by the test on a loopback UDP
 * port: it takes what the client sends and answers as a server does.
 */
public class ClientLoginTest {
	/**
	 * The six bytes, in hex, are sent as srcvmac at the head of every reply.
	 */
	static final String SERVER_MAC = MacUtils.bytesToHex(new byte[] { 2, 0, 0x13, 0, 0, 1 });
	/** The server's end, a transport as the server's UDP listener makes it. */
	static PacketTransport server;

	@BeforeClass
	public static void formPointsAtTheServer() throws Exception {
		// Copies the native core library from the parent directory into the working directory,
		// replacing any older copy.
		Files.copy(new File("../libvpnxcore.so").toPath(), new File("libvpnxcore.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Gui.client();
		// Port 0 leaves the choice of a free port to the system; the form reads it back through
		// getLocalPort.
		server = DatagramSocketFactory.create(0, 0, 4, true);
		LoginDialog form = LoginDialog.getInstance(null);
		form.getHostField().setText("127.0.0.1");
		form.getPortField().setText("" + server.getLocalPort());
		form.getProtocolBox().setSelectedItem("UDP");
	}

	@After
	public void stopService() {
		// Shuts the service down after each test so the next test's login starts it again.
		VpnManager.getInstance().shutdown();
	}

	/** Answers the first control message of this type with the reply (none if replyType < 0); gives its text. */
	static Future<String> answer(final int type, final int replyType, final String reply) {
		return Executors.newSingleThreadExecutor().submit(() -> {
			while (true) {
				// Data lands from byte 50 to the end of the 1600-byte buffer, so every offset
				// below is counted from getOffset.
				DatagramPacket p = new DatagramPacket(new byte[1600], 50, 1550);
				server.receive(p);
				// The control type is the big-endian int 16 bytes into the packet, and packets of
				// other types are skipped.
				if (ByteUtil.bytesToIntBigEndian(ByteUtil.copyRange(p.getData(), p.getOffset() + 16, 4)) != type)
					continue;
				if (replyType >= 0) {
					// The reply type and the text "srcvmac=<mac>,<reply>" are placed from offset 8
					// of the control header, and the datagram sent starts at byte 8.
					byte[] out = ByteUtil.concatAtOffset(VpnControl.CONTROL_HEADER, ByteUtil.concat(
							ByteUtil.intToBytesBigEndian(replyType), ("srcvmac=" + SERVER_MAC + "," + reply).getBytes()), 8);
					server.send(new DatagramPacket(out, 8, out.length - 8, p.getSocketAddress()));
				}
				// Returns the request text, which follows the 16 header bytes and the 4-byte type,
				// so it begins at byte 20.
				return new String(p.getData(), p.getOffset() + 20, p.getLength() - 20);
			}
		});
	}

	@Test
	public void loginWithHostPortAndProtocolShowsTheServersAnswer() throws Exception {
		final LoginDialog form = LoginDialog.getInstance(null);
		// With an empty user name the form refuses at once, before anything reaches the server.
		form.getUserField().setText("");
		form.getPasswordField().setText("secret1");
		assertEquals("Please enter a user name and a password.", message(form::login));

		form.getUserField().setText("alice");
		// Each pair gives the logincode the server returns and the message the form must then
		// show.
		String[][] answers = { { "0", "Wrong user name or password." }, { "-4", "Server appears to be full." } };
		for (String[] a : answers) {
			Future<String> request = answer(VpnControl.TYPE_LOGIN_REQUEST, VpnControl.TYPE_LOGIN_REPLY, "logincode=" + a[0]);
			assertEquals(a[1], message(form::login));
			String sent = request.get(20, SECONDS);
			// The comma delimiters make the user name and port match whole fields only.
			assertTrue(sent, sent.contains("username=alice,") && sent.contains(",remotePort=" + server.getLocalPort() + ","));
			// The password must not travel as plain text in the request.
			assertFalse(sent.contains("secret1"));
		}
		assertEquals("127.0.0.1", ConfigProperties.getString("remoteHost"));
		// The login saves the chosen protocol as a listener entry with port 0.
		assertEquals("protocol=UDP,port=0", ConfigProperties.getString("multiListener"));
	}

	@Test
	public void chatMessageTypedAfterLoginIsSentToTheServerAndShown() throws Exception {
		// Behind the licence: the server answers the login with 1, as a licensed one does.
		final LoginDialog form = LoginDialog.getInstance(null);
		form.getUserField().setText("alice");
		form.getPasswordField().setText("secret1");
		int port = server.getLocalPort();
		// The reply gives logincode 1, and it names the test's own address and port as the
		// server's public and private endpoints.
		answer(VpnControl.TYPE_LOGIN_REQUEST, VpnControl.TYPE_LOGIN_REPLY, "logincode=1,virtualip=10.77.0.1,username=SERVER,"
				+ "publichost=127.0.0.1,publicport=" + port + ",privateips=127.0.0.1,privateport=" + port
				+ ",nattype=0,protocol=udp,mode=0");
		// Runs login off the test thread with a 30-second limit, and its boolean result must be
		// true.
		assertTrue(Executors.newSingleThreadExecutor().submit(form::login).get(30, SECONDS));

		// A replyType of -1 only captures the relayed chat packet without answering it.
		Future<String> chat = answer(VpnControl.TYPE_RAW_RELAY, -1, "");
		ChatPanel room = ChatPanel.getOrCreateChat("*");
		JTextArea input = find(room, JTextArea.class).get(0);
		input.setText("hello room");
		Gui.enter(input);
		String sent = chat.get(20, SECONDS);
		// The message is carried Base64-encoded from its UTF-8 bytes, after the target users
		// field.
		assertTrue(sent, sent.contains("targetusers=*,chatmessage="
				+ Base64.getEncoder().encodeToString("hello room".getBytes("UTF-8"))));
		assertTrue(find(room, JTextPane.class).get(0).getText().contains("hello room"));
		assertTrue(MainFrame.getInstance().getTitle(), MainFrame.getInstance().getTitle().contains("logged in as \"alice\""));
	}

	@Test
	public void registrationGoesToTheTypedServerAndShowsSuccess() throws Exception {
		final LoginDialog form = LoginDialog.getInstance(null);
		form.getUserField().setText("");
		// The stored port is set to 1 while the form still holds the test server's port, so the
		// request only arrives if it goes to the typed port.
		ConfigProperties.setString("remotePort", "1");
		JDialog register = dialog(form.getRegisterButton()::doClick);
		RegisterAccountPanel panel = RegisterAccountPanel.getInstance();
		field(panel, "User name(*)", JTextField.class).setText("bob");
		field(panel, "Password(*)", JTextField.class).setText("pw2");
		field(panel, "Confirm password(*)", JTextField.class).setText("pw2");
		field(panel, "Full name(*)", JTextField.class).setText("Bob Jones");
		field(panel, "E-mail(*)", JTextField.class).setText("bob@example.org");
		field(panel, "Address(*)", JTextField.class).setText("2 Side Street");
		JButton ok = null;
		for (JButton b : find(panel, JButton.class))
			if ("OK".equals(b.getText()))
				ok = b;
		Future<String> request = answer(VpnControl.TYPE_SERVER_CONFIG, VpnControl.TYPE_SERVER_CONFIG_REPLY, "");
		assertEquals("Your account has been created. You can log in with it now.", message(ok::doClick));
		register.dispose();
		String sent = request.get(20, SECONDS);
		assertTrue(sent, sent.contains("username=bob") && sent.contains("email=bob@example.org"));
		assertEquals("bob", form.getUserField().getText());
		// Polls for up to 5 seconds for the register button to be hidden.
		for (int i = 0; i < 50 && form.getRegisterButton().isVisible(); i++)
			Thread.sleep(100);
		assertFalse(form.getRegisterButton().isVisible());
	}
}
