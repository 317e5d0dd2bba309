/*
 * Runs pieces of the server GUI as separate JVMs inside one network namespace made for the whole
 * class, so IP forwarding, the single-instance port and the TAP device never touch the host.
 * `child` starts this class's `main` in a test's temporary directory with the given config, allows
 * 60 seconds and requires exit code 0. `main` picks a scenario from its first argument and leaves
 * its results in files: the saved config, the HSQLDB files or licence.txt. The tests read those
 * files back. The start-twice test instead launches `VPNGui` itself, keeps the first instance
 * running and checks that the second one exits.
 */
package com.elviro.vpn.gui;

import static com.elviro.vpn.server.VPNServerTest.await;
import static com.elviro.vpn.server.VPNServerTest.sh;
import static com.elviro.vpn.server.VPNServerTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.persistence.DataAccess;
import app.persistence.SessionHolder;
import app.license.LicenseManager;
import app.routes.RoutingSettingsPanel;
import app.ui.license.LicensePanel;

import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.IdAllocator;

import gui.backup.RestoreBackupPanel;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import route.RouteEntry;

/**
 * The server program's jobs that need a process of their own, each in a temporary directory and in
 * a network namespace made here (IP forwarding, the single-instance port and the TAP device stay
 * there). Needs root, iproute2, procps (sysctl), /dev/net/tun and a display (xvfb-run).
 */
public class ServerProcessTest {
	/**
	 * The pid modulo 10000 keeps parallel JVMs apart: pid 123456 gives "guiserver-t3456".
	 * `substring(11)` on that name yields "3456", which names the TAP device gst3456.
	 */
	static final String NS = "guiserver-t" + ProcessHandle.current().pid() % 10000;

	@BeforeClass
	public static void namespace() throws Exception {
		// `sh` asserts exit 0, so a namespace of the same name left over from an earlier run fails
		// the whole class here.
		sh("ip netns add " + NS);
		// Loopback starts down in a fresh namespace.
		sh("ip -n " + NS + " link set lo up");
	}

	@AfterClass
	public static void removeNamespace() throws Exception {
		sh("ip netns del " + NS);
	}

	/** Runs this class's main with the arguments in dir, in the namespace; returns its output. */
	static String child(File dir, String args, String config) throws Exception {
		String main = ServerProcessTest.class.getName() + " " + args;
		// The "ip netns exec NS" words go in front of the java command, so the child runs inside
		// the namespace.
		Process p = start(dir, main, "config_server.properties", config, "ip", "netns", "exec", NS);
		// If the child is still running after 60 seconds, `waitFor` returns false and the
		// assertion fails.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(new File(dir, main + ".out").toPath()));
		// The child's output is the failure message. Exit 3 from the backup branch's timeout also
		// ends up here.
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test(timeout = 120000)
	public void secondStartLeavesTheRunningServerWithItsService() throws Exception {
		// Creating "second" is left to `start`: its `mkdirs` of second/default makes the folder.
		// Each instance then gets its own config and output file.
		File first = Files.createTempDirectory("guiserver-start").toFile(), second = new File(first, "second");
		String config = "device=gst" + NS.substring(11) + "\nlocalVirtualAddress=10.213.94.1\nvirtualNetworkMask=255.255.255.0"
				+ "\nmultiListener=protocol=udp,port=25020;protocol=tcp,port=25021\naccessControlMode=BLACKLIST\nshowServerRunningWarning=false\n";
		String main = "com.elviro.vpn.gui.VPNGui servermode";
		Process server = start(first, main, "config_server.properties", config, "ip", "netns", "exec", NS);
		try {
			String listening = "";
			// Polls `ss` every 100 ms, up to 300 times (about 30 s). The trailing space stops
			// ":25021" from matching a longer port such as ":250210".
			for (int i = 0; i < 300 && !(listening.contains(":39880 ") && listening.contains(":25021 ")); i++) {
				Thread.sleep(100);
				listening = sh("ip netns exec " + NS + " ss -ltun");
			}
			assertTrue(listening, listening.contains(":39880 ") && listening.contains(":25021 "));
			// The /24 comes from virtualNetworkMask=255.255.255.0.
			assertTrue(sh("ip -n " + NS + " -4 addr show dev gst" + NS.substring(11)).contains("inet 10.213.94.1/24"));

			// This instance uses the same config and namespace, so it finds the same ports taken.
			Process again = start(second, main, "config_server.properties", config, "ip", "netns", "exec", NS);
			assertTrue(again.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, again.exitValue());
			// The second instance has to say why it stopped, and name port 39880.
			assertTrue(await(second, main, "another instance is running").contains("39880"));
			assertTrue(server.isAlive());
		} finally {
			// The server is stopped and waited for before `@AfterClass` deletes the namespace it
			// runs in.
			server.destroy();
			server.waitFor();
		}
	}

	@Test(timeout = 120000)
	public void gatewaySwitchTurnsForwardingOnAndOffAndSavesClientRoutes() throws Exception {
		File dir = Files.createTempDirectory("guiserver-route").toFile();
		// Checks "Act as gateway" and applies it; see the "route" branch of `main`.
		child(dir, "route true", "");
		// Read inside the namespace, where the child changed the setting.
		assertEquals("1", sh("ip netns exec " + NS + " cat /proc/sys/net/ipv4/ip_forward").trim());
		assertTrue(Gui.stored(dir + "/config_server.properties", "clientRoute").startsWith("network=10.213.93.0,"));
		// This runs in the same directory, so it starts from the config the first run saved.
		child(dir, "route false", "");
		assertEquals("0", sh("ip netns exec " + NS + " cat /proc/sys/net/ipv4/ip_forward").trim());
		assertEquals("false", Gui.stored(dir + "/config_server.properties", "enableIPRouter"));
	}

	@Test(timeout = 120000)
	public void backupIsRestoredByDroppingItOnTheWindow() throws Exception {
		File dir = Files.createTempDirectory("guiserver-backup").toFile();
		// The child changes ddnsHostname after taking the backup, so only a restore can bring
		// "kept.example.net" back.
		String out = child(dir, "backup", "ddnsHostname=kept.example.net\n");
		assertTrue(out, new File(dir, "saved.bck").length() > 0);
		assertEquals("kept.example.net", Gui.stored(dir + "/config_server.properties", "ddnsHostname"));
		// Opens the file database the child left behind.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + dir + "/db/vpnx;hsqldb.lock_file=false", "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select username from User order by username")) {
			// Exactly one user may remain. "gone" was added after the backup and must vanish;
			// "kept" was deleted after the backup and must return.
			assertTrue(rs.next());
			assertEquals("kept", rs.getString(1));
			assertFalse(rs.next());
		}
	}

	@Test(timeout = 120000)
	public void licenceTabStaysUnlicensedAfterInstallAndShowsLicenceEvents() throws Exception {
		File dir = Files.createTempDirectory("guiserver-licence").toFile();
		child(dir, "licence", "");
		String out = new String(Files.readAllBytes(new File(dir, "licence.txt").toPath()));
		// Before any install, the "Concurrent users" field shows 0 and the expiry text is red.
		assertTrue(out, out.contains("unlicensed: 0 users, expiry red true"));
		// A file that is not a licence is still copied to license_key.lic, yet the licence stays
		// invalid with one seat.
		assertTrue(out, out.contains("installed: true valid false seats 1 red true"));
		assertTrue(out, out.contains("1000: " + Color.YELLOW + " More users are connected than the license allows."));
		assertTrue(out, out.contains("1001: " + Color.RED + " The license has expired."));
	}

	/** Text and colour of the window's bottom strip once it shows the text. */
	static String strip(String text) throws Exception {
		// The bottom strip is the first `JEditorPane` inside the `HtmlInfoPanel` singleton.
		JEditorPane strip = Gui.find(HtmlInfoPanel.getInstance(), JEditorPane.class).get(0);
		// read on the event thread, which is the one that changes the text
		String[] shown = { "" };
		// Up to 100 reads, 100 ms apart. A one-element array carries the text out of the lambda.
		for (int i = 0; i < 100 && !shown[0].contains(text); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> shown[0] = strip.getText());
		}
		// If the text never appears, whatever was shown is returned instead, so the failing
		// assertion prints it.
		return strip.getBackground() + " " + (shown[0].contains(text) ? text : shown[0]);
	}

	/** The child: "route true|false", "backup", "licence". */
	public static void main(String[] args) throws Exception {
		ClientState.getInstance().setMode(0);
		// The child's working directory is the test's temporary directory, where `start` wrote
		// config_server.properties.
		ConfigProperties.reload();
		if (args[0].equals("route")) {
			ClientState.getInstance().getClientRoutes().add(new RouteEntry("10.213.93.0", "255.255.255.0", "10.213.92.1", 20));
			RoutingSettingsPanel panel = RoutingSettingsPanel.getInstance();
			// `parseBoolean` gives false for any word other than "true".
			Gui.field(panel, "Act as gateway", JCheckBox.class).setSelected(Boolean.parseBoolean(args[1]));
			ServerGuiTest.button(panel, "Apply").doClick();
		} else if (args[0].equals("licence")) {
			// A relative path, so the file lands in the directory that the test reads.
			PrintStream out = new PrintStream("licence.txt"); // the window's log tab takes the console
			new MainFrame();
			LicensePanel panel = LicensePanel.getInstance();
			JTextField expiry = Gui.field(panel, "Expires", JTextField.class);
			out.println("unlicensed: " + Gui.field(panel, "Concurrent users", JTextField.class).getText()
					+ " users, expiry red " + Color.RED.equals(expiry.getForeground()));
			// A file with junk content, passed with an absolute path as a dropped file would be.
			Files.write(new File("new.lic").toPath(), "not a licence".getBytes());
			MainFrame.openFiles(new File[] { new File("new.lic").getAbsoluteFile() });
			out.println("installed: " + new File("license_key.lic").exists() + " valid " + LicenseManager.getInstance().isValid()
					+ " seats " + LicenseManager.getInstance().getLicense().getSeats() + " red " + Color.RED.equals(expiry.getForeground()));
			// Each posted event must show its own text in the strip before the next event is
			// posted.
			EventMessage.postEvent(1000);
			out.println("1000: " + strip("More users are connected than the license allows."));
			EventMessage.postEvent(1001);
			out.println("1001: " + strip("The license has expired."));
			// Closing flushes licence.txt before `System.exit` ends the JVM.
			out.close();
		} else {
			// Saved before the backup, so the backup contains it.
			User kept = save("kept");
			RestoreBackupPanel.backup("saved.bck");
			// After the backup the database and config are changed three ways that a restore has
			// to undo.
			DataAccess.delete(kept);
			save("gone");
			ConfigProperties.setString("ddnsHostname", "changed.example.net");
			new MainFrame();
			// Every 200 ms, clicks OK in each showing dialog that holds a `JOptionPane`.
			Thread answer = new Thread(() -> {
				// OK to the restore question and to the message after it; the program then exits
				while (true) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && !Gui.find((JDialog) w, JOptionPane.class).isEmpty())
							ServerGuiTest.button((JDialog) w, "OK").doClick();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			});
			// As a daemon thread its endless loop does not hold the JVM open.
			answer.setDaemon(true);
			answer.start();
			MainFrame.openFiles(new File[] { new File("saved.bck") });
			// If the restore has not ended the program within 20 s, exit 3 makes `child` fail.
			Thread.sleep(20000);
			System.exit(3);
		}
		// An explicit exit, so Swing threads started by the panels do not keep the child running.
		System.exit(0);
	}

	static User save(String name) throws Exception {
		User user = new User(name, "x", "10.213.95.9", 4);
		user.setUid(IdAllocator.allocateIds(SessionHolder.getSession(), "User", "id", 1)[0]);
		DataAccess.save(user);
		return user;
	}
}
