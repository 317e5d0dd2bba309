/*
 * Switches the shared client state to server mode, then drives the server's user list, listener
 * table, route table, DDNS form, address field and restart progress pane. The class setup swaps in
 * the server configuration with one UDP listener, and the class teardown switches back to client
 * mode and restores the saved listener list. open and close run a button's action on the pending
 * thread and hand back the modal dialog it shows. addUser and select sit on top of them for the
 * user table. The tests assert on config_server.properties, the database reached through
 * HibernateUtil, and shared singletons.
 */
package com.elviro.vpn.gui;

import static com.elviro.vpn.gui.Gui.field;
import static com.elviro.vpn.gui.Gui.find;
import static com.elviro.vpn.gui.Gui.message;
import static com.elviro.vpn.gui.Gui.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.crypto.PbeCipher;
import app.firewall.PortMappingPanel;
import app.firewall.VpnServerSettingsPanel;
import app.paging.Paginator;
import app.persistence.PagedQuery;
import app.routes.RouteTablePanel;
import app.routes.RoutingSettingsPanel;
import app.ui.address.IpAddressPanel;

import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.DdnsUpdater;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.HibernateUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import route.RouteEntry;
import useraccount.UserListPanel;

/**
 * The server window's user, server-setting, routing and DDNS tabs driven as their user does (needs a
 * display: xvfb-run). Runs in Surefire's working directory, where config_server.properties and the
 * database land. Apply of the routing tab changes IP forwarding, so it runs in RoutingApplyTest.
 */
public class ServerGuiTest {

	/**
	 * The copy is taken before setConfig at 647 applies the server configuration, and clientMode
	 * puts it back.
	 */
	static final List<Object> listeners = new ArrayList<Object>();

	@BeforeClass
	public static void serverMode() {
		ClientState.getInstance().setMode(0);
		ConfigProperties.reload();
		// A single UDP listener on port 25010; a semicolon ends each listener entry.
		ConfigProperties.setString("multiListener", "protocol=udp,port=25010;");
		listeners.addAll(ClientState.getInstance().getMultiListeners());
		ClientState.getInstance().setConfig(ConfigProperties.getProperties());
		PeerInfo.getLocalInfo().setHostname("10.213.91.1");
		PeerInfo.getLocalInfo().setNetmask("255.255.255.0");
	}

	@AfterClass
	public static void clientMode() {
		ClientState.getInstance().setMode(1);
		ConfigProperties.reload();
		ClientState.getInstance().getMultiListeners().clear();
		ClientState.getInstance().getMultiListeners().addAll(listeners);
	}

	private static Thread pending;

	/** Runs the call on its own thread and returns the new dialog it shows, still open. */
	static JDialog open(Runnable call) throws Exception {
		// Takes every window, hidden ones included, so a hidden dialog shown again is not treated
		// as new.
		List<Window> before = Arrays.asList(Window.getWindows());
		pending = new Thread(call);
		pending.start();
		// Sleeps in the loop's update step: 300 tries of 100 ms, about 30 seconds in all.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !before.contains(w))
					return (JDialog) w;
		throw new AssertionError("no dialog shown");
	}

	/** Closes the dialog and waits for the call that showed it to end. */
	static void close(JDialog d) throws Exception {
		d.dispose();
		// Joins only the thread from the latest open; a box opened through Gui.message is waited
		// for by Gui itself.
		pending.join(20000);
	}

	/**
	 * Returns the first button with the text and fails the test when none has it.
	 */
	static JButton button(Container c, String text) {
		for (JButton b : find(c, JButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Fills the add-user form and presses OK; returns the message it refuses with, or null. */
	static String addUser(UserListPanel panel, String name, String password, boolean refused) throws Exception {
		JDialog d = open(() -> button(panel, "Add").doClick());
		field(d, "User name", JTextField.class).setText(name);
		field(d, "Password(*)", JPasswordField.class).setText(password);
		field(d, "Confirm password(*)", JPasswordField.class).setText(password);
		field(d, "Full name", JTextField.class).setText("Full " + name);
		String answer = null;
		// A refused OK shows a modal box, so it is clicked on a helper thread through message; an
		// accepted OK is clicked directly.
		if (refused)
			answer = message(() -> button(d, "OK").doClick());
		else
			button(d, "OK").doClick();
		// Closes the add dialog in either case.
		close(d);
		return answer;
	}

	/**
	 * Column 1 holds user names, and when a name appears more than once the last match stays
	 * selected.
	 */
	static void select(JTable table, String name) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (name.equals(table.getValueAt(i, 1)))
				table.setRowSelectionInterval(i, i);
	}

	@Test(timeout = 120000)
	public void usersAreAddedModifiedDeletedAndPagedAndTakenNamesRefused() throws Exception {
		UserListPanel panel = UserListPanel.getInstance();
		JTable table = find(panel, JTable.class).get(0);
		// Adds a suffix below 100000 from nanoTime, e.g. "ann12345", because the database keeps
		// users between runs.
		String name = "ann" + System.nanoTime() % 100000;

		assertNull(addUser(panel, name, "pw1", false));
		User user = HibernateUtil.findUserByName(name);
		// The stored password is "ENC:" followed by ciphertext, and removing those four characters
		// leaves text that decrypts to "pw1".
		assertTrue(user.getPassword().startsWith("ENC:"));
		assertEquals("pw1", PbeCipher.getInstance().decrypt(user.getPassword().substring(4)));
		assertTrue(user.getIp(), user.getIp().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		// The new user must be the first row of the table.
		assertEquals(name, table.getValueAt(0, 1));

		// A name already taken and the protected name "Server" are both refused, and nothing is
		// saved for "Server".
		assertTrue(addUser(panel, name, "pw2", true).startsWith("Name exists!"));
		assertTrue(addUser(panel, "Server", "pw2", true).startsWith("This name is protected"));
		assertNull(HibernateUtil.findUserByName("Server"));

		select(table, name);
		JDialog d = open(() -> button(panel, "Modify").doClick());
		field(d, "Full name", JTextField.class).setText("Changed");
		button(d, "OK").doClick();
		close(d);
		// Closing the session makes the lookup below go to the database again.
		HibernateUtil.closeSession();
		assertEquals("Changed", HibernateUtil.findUserByName(name).getFullname());

		// the user table's paging query counts with Hibernate's Long count
		Paginator pager = new Paginator(new PagedQuery("from User user ", "order by user.uid desc", null), 1);
		int users = pager.getTotalCount();
		assertTrue(users >= 1);
		// With one row per page, the page count equals the user count and the last page holds one
		// row.
		assertEquals(users, pager.getPageCount());
		assertEquals(1, pager.getPage(users).size());

		select(table, name);
		button(panel, "Delete").doClick();
		HibernateUtil.closeSession();
		assertNull(HibernateUtil.findUserByName(name));
		assertEquals(users - 1, new PagedQuery("from User user ", "", null).getCount());
	}

	@Test(timeout = 60000)
	public void serverSettingsApplyAsksToRestartWhenListenersChange() throws Exception {
		VpnServerSettingsPanel settings = VpnServerSettingsPanel.getInstance();
		PortMappingPanel ports = PortMappingPanel.getInstance();
		// The first OK adds TCP 25011 and leaves the form open, so pressing OK again hits the
		// duplicate check.
		JDialog add = open(() -> button(ports, "Add").doClick());
		field(add, "Protocol", JComboBox.class).setSelectedItem("TCP");
		field(add, "Port", JTextField.class).setText("25011");
		button(add, "OK").doClick();
		assertEquals("A listener on this port already exists.", message(() -> button(add, "OK").doClick()));
		close(add);
		JTable table = find(ports, JTable.class).get(0);
		// The new listener is the last row, and column 1 holds its port as a number.
		table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
		assertEquals(25011, table.getValueAt(table.getRowCount() - 1, 1));

		field(settings, "Flow control (0 = off)", JTextField.class).setText("5000");
		field(settings, "Allow new accounts to register over the network", JCheckBox.class).setSelected(true);
		// The listeners changed, so Apply shows a restart question, which runs on the pending
		// thread.
		JDialog restart = open(() -> button(settings, "Apply").doClick());
		assertEquals("Restart VPN", find(restart, JOptionPane.class).get(0).getMessage());
		close(restart);
		assertTrue(stored("config_server.properties", "multiListener").contains("protocol=TCP,port=25011"));
		assertEquals("5000", stored("config_server.properties", "globalFlowControl"));
		assertEquals("true", stored("config_server.properties", "allowRegisterNewAccountFromNetwork"));
		// The flow-control value also shows as the local peer's status.
		assertEquals(5000, PeerInfo.getLocalInfo().getStatus());

		// Deletes the selected row, the TCP listener added above.
		button(ports, "Delete").doClick();
		assertFalse(ClientState.getInstance().getMultiListeners().toString().contains("25011"));
		close(open(() -> button(settings, "Apply").doClick())); // restart question, closed
		assertFalse(stored("config_server.properties", "multiListener").contains("25011"));
		// Applied on the test thread: a modal question here would block it until the test timeout.
		button(settings, "Apply").doClick(); // listeners unchanged: no restart question
	}

	@Test(timeout = 60000)
	public void clientRoutesAreAddedModifiedAndDeleted() throws Exception {
		RoutingSettingsPanel.getInstance();
		RouteTablePanel routes = RouteTablePanel.getInstance();
		JTable table = find(routes, JTable.class).get(0);
		int before = table.getRowCount();
		JDialog add = open(() -> button(routes, "Add").doClick());
		// Only the metric is set, so the route takes its default network, checked at 791.
		field(add, "Metric", JTextField.class).setText("30");
		button(add, "OK").doClick();
		assertEquals("This route already exists.", message(() -> button(add, "OK").doClick()));
		close(add);
		RouteEntry route = (RouteEntry) ClientState.getInstance().getClientRoutes().lastElement();
		assertEquals("192.168.240.0", route.getNetwork());
		assertEquals(30, route.getMetric());

		// The new route's row is at the old row count, the end of the table.
		table.setRowSelectionInterval(before, before);
		JDialog modify = open(() -> button(routes, "Modify").doClick());
		field(modify, "Metric", JTextField.class).setText("25");
		button(modify, "OK").doClick();
		close(modify);
		// The same RouteEntry object is changed in place by Modify.
		assertEquals(25, route.getMetric());

		table.setRowSelectionInterval(before, before);
		button(routes, "Delete").doClick();
		assertEquals(before, table.getRowCount());
		assertFalse(ClientState.getInstance().getClientRoutes().contains(route));
	}

	@Test(timeout = 60000)
	public void ddnsApplySavesEncryptedPasswordForThePollTask() throws Exception {
		DdnsSettingsPanel panel = DdnsSettingsPanel.getInstance();
		field(panel, "Use dynamic DNS", JCheckBox.class).setSelected(true);
		field(panel, "Host name", JTextField.class).setText("home.example.net");
		field(panel, "User name", JTextField.class).setText("alice");
		// Spaces around the password are trimmed, since it reads back as "s3cret".
		field(panel, "Password", JPasswordField.class).setText(" s3cret ");
		// The updater is marked busy first so the later isIdle check shows that Apply changed it.
		DdnsUpdater.getInstance().setIdle(false);
		button(panel, "Apply").doClick();
		assertEquals("true", stored("config_server.properties", "ddnsEnable"));
		assertEquals("home.example.net", stored("config_server.properties", "ddnsHostname"));
		assertEquals("alice", stored("config_server.properties", "ddnsUsername"));
		String password = stored("config_server.properties", "ddnspassword");
		assertTrue(password.startsWith("ENC:") && !password.contains("s3cret"));
		assertEquals("s3cret", ConfigProperties.getEncryptedString("ddnspassword", ""));
		// the poll task updates on its next poll
		assertTrue(DdnsUpdater.getInstance().isIdle());
	}

	/** The settings' address fields, as VpnServerSettingsPanel uses them. */
	@Test(timeout = 20000)
	public void addressFieldsFillShortAddressesAndEnterMovesToTheNextOctet() throws Exception {
		IpAddressPanel address = new IpAddressPanel();
		address.setAddress("10.77");
		assertEquals("10.77.0.0", address.getAddressText());
		List<JTextField> octets = find(address, JTextField.class);
		// Press and release are passed straight to the panel's key listener methods, and
		// afterwards the second octet's text is selected.
		address.keyPressed(new KeyEvent(octets.get(0), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		address.keyReleased(new KeyEvent(octets.get(0), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertEquals("77", octets.get(1).getSelectedText());
	}

	/** The restart's progress pane when the dispatcher delivers 20001 before 20000, one after the other. */
	@Test(timeout = 20000)
	public void restartProgressIsRemovedWhenStopComesFirst() throws Exception {
		// The setting is stored before the frame is built.
		ConfigProperties.setString("isServerFirstRun", "false");
		new MainFrame().setVisible(true);
		// The events come in the order the method's description gives, 20001 then 20000, one
		// directly after the other.
		GuiEventListener.getInstance().onEvent(new EventMessage(20001));
		GuiEventListener.getInstance().onEvent(new EventMessage(20000));
		// Waits 5 seconds so the pane's fade-out can end before its state is checked.
		Thread.sleep(5000);
		Component progress = MainFrame.getInstance().getGlassPane();
		assertTrue(progress instanceof ProgressPanel);
		assertFalse(progress.isVisible());
		assertEquals(0, progress.getMouseListeners().length); // its fade-out has ended
	}
}
