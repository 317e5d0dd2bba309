/*
 * Drives the client window headlessly through the Gui helpers and checks what its settings tabs,
 * forms, chat room, access list, log tab and about box show and store. The window class-setup
 * builds the window once, and every test works on the same singleton panels and on
 * config_client.properties in the working directory. Actions that open a modal box run on a helper
 * thread through Gui.message or Gui.dialog, and the box's text or window is handed back for
 * assertions. JUnit sets no test order, so tests that change stored settings or shared state put
 * them back before ending.
 */
package com.elviro.vpn.gui;

import static com.elviro.vpn.gui.Gui.dialog;
import static com.elviro.vpn.gui.Gui.field;
import static com.elviro.vpn.gui.Gui.find;
import static com.elviro.vpn.gui.Gui.message;
import static com.elviro.vpn.gui.Gui.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.access.AccessListPanel;
import app.access.AccessPanel;
import app.crypto.PbeCipher;
import app.logging.LogConfig;

import com.elviro.common.ui.AboutDialog;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.type.PeerInfo;

import gui.chat.ChatPanel;
import gui.chat.ControlledFrame;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import userprofile.PersonalInfoPanel;

/**
 * The client window's own jobs, without a server (needs a display: xvfb-run). Runs in Surefire's
 * working directory, where config_client.properties and location.properties land.
 */
public class ClientGuiTest {
	/**
	 * The path is relative, so it resolves against the working directory; cleanUp deletes the file
	 * again.
	 */
	static final File FRENCH = new File("config/res/global_fr.properties");

	@BeforeClass
	public static void window() throws Exception {
		// A translation beside the program, as the language list finds them.
		FRENCH.getParentFile().mkdirs();
		// The file holds one key, which is enough for the language list to offer French.
		new FileWriter(FRENCH).append("language=Langue\n").close();
		// Gui.client only builds a frame when none exists, so this shares one window with any
		// other test class run in the same JVM.
		Gui.client();
	}

	@AfterClass
	public static void cleanUp() {
		FRENCH.delete();
		// location.properties is written when the general settings save a new language, as
		// generalSettingsApplyAndPersist checks.
		new File("location.properties").delete();
	}

	@Test
	public void startShowsTheClientTabsAndTheLoginForm() {
		// Gui.titles returns the list's toString form, so both the order and the names of the tabs
		// are compared in one string.
		assertEquals("[Status, Configuration, Chat room, Access control, Log, Software update]",
				Gui.titles(find(MainPanel.getInstance(), JTabbedPane.class).get(0)));
		assertEquals("[General, Network proxy, Personal information]",
				Gui.titles(find(MainTabbedPanel.getInstance(), JTabbedPane.class).get(0)));
		// The form already exists from Gui.client, and index 2 is the third protocol offered.
		JComboBox<?> protocols = LoginDialog.getInstance(null).getProtocolBox();
		assertEquals(3, protocols.getItemCount());
		assertEquals("TCP(SSL/TLS)", protocols.getItemAt(2));
	}

	@Test
	public void generalSettingsApplyAndPersist() throws Exception {
		final GeneralSettingsPanel general = GeneralSettingsPanel.getInstance();
		JCheckBox hide = field(general, "Hide blocked peers", JCheckBox.class);
		hide.setSelected(true);
		JCheckBox notify = field(general, "Notify me when an update is available", JCheckBox.class);
		notify.setSelected(false);
		// getDisplayName uses the default locale, so the item chosen is French named as the combo
		// box lists it under that locale.
		general.getLanguageCombo().setSelectedItem(new Locale("fr").getDisplayName());
		// onOk may switch the default locale, so the old one is put back afterwards and the
		// English texts asserted later still match.
		Locale before = Locale.getDefault();
		try {
			// Gui.message runs onOk on its own thread, closes the box it shows and returns the
			// box's text.
			assertEquals("The new language is used the next time VPN-X starts.", message(general::onOk));
			assertEquals("fr", stored("location.properties", "language"));
		} finally {
			Locale.setDefault(before);
		}
		// Ticking hide blocked peers and applying sets option B in the shared client state as well
		// as in the file.
		assertTrue(ClientState.getInstance().isOptionB());
		assertEquals("true", stored("hideBlockedPeers"));
		assertEquals("false", stored("enableUpdateNotification"));
		// Memory state and checkboxes are set against the file here, so refresh must read the
		// stored values back: hide returns to ticked, notify to unticked, and option B to true.
		ClientState.getInstance().setOptionB(false);
		ConfigProperties.reload();
		hide.setSelected(false);
		notify.setSelected(true);
		general.refresh();
		assertTrue(hide.isSelected());
		assertFalse(notify.isSelected());
		assertTrue(ClientState.getInstance().isOptionB());
		// Undoes the stored change so that other tests and later runs see blocked peers shown and
		// notifications on.
		ConfigProperties.setBoolean("hideBlockedPeers", false);
		ConfigProperties.setBoolean("enableUpdateNotification", true);
	}

	@Test
	public void proxySettingsSetTheSystemPropertiesAndStoreThePasswordEncrypted() throws Exception {
		final ProxySettingsPanel proxy = ProxySettingsPanel.getInstance();
		// Index 1 is the type that is later checked as "HTTP" in the system properties.
		proxy.getTypeCombo().setSelectedIndex(1);
		field(proxy, "Proxy host", JTextField.class).setText("127.0.0.1");
		field(proxy, "Proxy port", JTextField.class).setText("8888");
		field(proxy, "User name", JTextField.class).setText("proxyuser");
		field(proxy, "Password", JTextField.class).setText("pw,1=x");
		field(proxy, "Confirm password", JTextField.class).setText("pw,1=y");
		// The refused apply must leave the stored password as it was before.
		String before = stored("proxyPassword");
		assertEquals("Please enter the password, and the same password again to confirm it.", message(proxy::onOk));
		assertEquals(before, stored("proxyPassword"));

		field(proxy, "Confirm password", JTextField.class).setText("pw,1=x");
		try {
			proxy.onOk();
			assertEquals("HTTP", System.getProperty("birdProxyType"));
			assertEquals("127.0.0.1:8888", System.getProperty("birdProxyHost") + ":" + System.getProperty("birdProxyPort"));
			assertEquals("proxyuser/pw,1=x", System.getProperty("birdProxyUserName") + "/" + System.getProperty("birdProxyPassword"));
			String raw = stored("proxyPassword");
			// The stored value must not hold the plain text, yet it must decrypt back to it
			// through the same PbeCipher.
			assertFalse(raw.contains("pw,1"));
			assertEquals("pw,1=x", PbeCipher.getInstance().decrypt(raw));
		} finally {
			// Applies the first proxy type again so the proxy settings made here don't carry into
			// other tests.
			proxy.getTypeCombo().setSelectedIndex(0);
			proxy.onOk();
		}
	}

	@Test
	public void personalInfoFormRefusesWhatItMustNotSend() throws Exception {
		final PersonalInfoPanel info = PersonalInfoPanel.getInstance();
		// When several buttons read Apply, the last one found is used; when none does, apply stays
		// null and the method reference at 163 fails.
		JButton apply = null;
		for (JButton b : find(info, JButton.class))
			if ("Apply".equals(b.getText()))
				apply = b;
		// Each row gives password, confirmation, full name, e-mail, address and the expected
		// refusal. Every row breaks one rule and keeps the rest valid, so the message shows which
		// check fired. The e-mail row differs from the valid ones only in a one-letter local part,
		// and "1 " is an address two characters long.
		String[][] cases = {
				{ "pw1", "pw2", "Alice", "ab@example.org", "1 Main St", "Please enter the password, and the same password again to confirm it." },
				{ "pw1", "pw1", "Alice", "a@example.org", "1 Main St", "Please enter a valid e-mail address." },
				{ "pw1", "pw1", "A", "ab@example.org", "1 Main St", "Please enter a full name of at least 2 characters." },
				{ "pw1", "pw1", "Alice", "ab@example.org", "1 ", "Please enter an address of at least 3 characters." } };
		for (String[] c : cases) {
			field(info, "Password(*)", JTextField.class).setText(c[0]);
			field(info, "Confirm password(*)", JTextField.class).setText(c[1]);
			field(info, "Full name(*)", JTextField.class).setText(c[2]);
			field(info, "E-mail(*)", JTextField.class).setText(c[3]);
			field(info, "Address(*)", JTextField.class).setText(c[4]);
			assertEquals(c[5], message(apply::doClick));
		}
	}

	@Test
	public void configExportedToCfgAndImportedByDroppingIt() throws Exception {
		LoginDialog login = LoginDialog.getInstance(null);
		// A distinctive port number is set so the import below can be seen to bring it back.
		login.getPortField().setText("25123");
		// createTempFile is used only for a unique name; the file is deleted, and the export
		// writes the name with ".cfg" appended.
		final File cfg = File.createTempFile("guiclient", "");
		cfg.delete();
		JButton export = null;
		for (JButton b : find(login.getContentPane(), JButton.class))
			if ("Export".equals(b.getText()))
				export = b;
		// Export runs on a helper thread, and the save chooser it opens is returned while still
		// open.
		JDialog chooser = dialog(export::doClick);
		final JFileChooser fc = find(chooser, JFileChooser.class).get(0);
		// The chooser is a Swing component, so selecting and approving it run on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(cfg);
			fc.approveSelection();
		});
		File written = new File(cfg.getPath() + ".cfg");
		// Waits up to 5 seconds (50 × 100 ms) for the file, then 500 ms more, because the file
		// exists as soon as it is created and before it is fully written.
		for (int i = 0; i < 50 && !written.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		// The .cfg file is a zip archive, and the client settings must be an entry in it.
		ZipFile zip = new ZipFile(written);
		assertTrue(zip.getEntry("config_client.properties") != null);
		zip.close();

		// Both the stored port and the field are set to 1, so only the import can restore 25123 in
		// both.
		ConfigProperties.setString("remotePort", "1");
		login.getPortField().setText("1");
		// openFiles takes the files as a drop on the window delivers them.
		MainFrame.openFiles(new File[] { written });
		assertEquals("25123", ConfigProperties.getString("remotePort"));
		assertEquals("25123", login.getPortField().getText());
		written.delete();
	}

	@Test
	public void accessControlAddsRemovesAndPersistsNames() throws Exception {
		AccessPanel.getInstance();
		final AccessListPanel bar = AccessListPanel.getInstance();
		// onAdd shows a modal dialog, so it runs on a helper thread and the dialog comes back
		// still open.
		JDialog add = dialog(bar::onAdd);
		find(add, JComboBox.class).get(0).setSelectedItem("bob");
		// The click runs on the event thread and waits there until OK's action has ended.
		for (JButton b : find(add, JButton.class))
			if ("OK".equals(b.getText()))
				SwingUtilities.invokeAndWait(b::doClick);
		add.dispose();
		JComboBox<?> mode = find(bar, JComboBox.class).get(0);
		// Mode index 0 is stored as BLACKLIST and index 1 as WHITELIST, as the assertions show.
		mode.setSelectedIndex(0);
		assertEquals("BLACKLIST", stored("accessControlMode"));
		// The names are stored as one string with a comma after each name, so one entry reads
		// "bob,".
		assertEquals("bob,", stored("accessControlList"));
		JTable table = find(AccessPanel.getInstance(), JTable.class).get(0);
		assertEquals("bob", table.getValueAt(0, 0));

		mode.setSelectedIndex(1);
		assertEquals("WHITELIST", stored("accessControlMode"));
		table.setRowSelectionInterval(0, 0);
		bar.onDelete();
		// After the last name is deleted, the key stays in the file with an empty value.
		assertEquals("", stored("accessControlList"));
		assertEquals(0, table.getRowCount());
	}

	@Test
	public void chatRoomShowsTheTypedMessageOnlyWhenLoggedIn() throws Exception {
		ChatPanel room = ChatPanel.getOrCreateChat("*");
		JTextArea input = find(room, JTextArea.class).get(0);
		JTextPane shown = find(room, JTextPane.class).get(0);
		input.setText("hello room");
		// Gui.enter hands the key press straight to the area's key listeners on the event thread.
		Gui.enter(input);
		// While logged out, the room shows a notice and leaves the typed text in the field.
		assertTrue(shown.getText().contains("You are not logged in."));
		assertEquals("hello room", input.getText());

		// Behind the licence: the local peer as a login reply leaves it.
		PeerInfo local = PeerInfo.getLocalInfo();
		local.setUserName("alice");
		local.setReady(true);
		try {
			Gui.enter(input);
			// (?s) lets the dots match across the pane's line breaks, and the brackets after the
			// name must hold at least one character.
			assertTrue(shown.getText(), shown.getText().matches("(?s).*alice\\[[^]]+\\]:\\s*hello room.*"));
			assertEquals("", input.getText());
			// Enter as the keyboard sends it to the field: the key does not also add a line break.
			input.setText("again");
			SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(input,
					new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
			assertEquals("", input.getText());
		} finally {
			// Clears the ready flag so later tests see a logged-out peer again.
			local.setReady(false);
		}
	}

	@Test
	public void aChatFrameKeepingItsContentShowsItAgainAfterClosing() throws Exception {
		JPanel content = new JPanel();
		content.add(new JLabel("kept"));
		ControlledFrame frame = new ControlledFrame(content);
		frame.setKeepContentOnClose(true);
		SwingUtilities.invokeAndWait(() -> {
			frame.pack();
			frame.setVisible(true);
			// The close event is sent on the event thread in the same call that shows the frame.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		// The root pane must still belong to the frame, and the content pane must still hold the
		// one panel, after closing.
		assertSame(frame, frame.getRootPane().getParent());
		assertEquals(1, frame.getContentPane().getComponentCount());
		frame.dispose();
	}

	@Test
	public void logTabShowsTheProgramsLogLines() throws Exception {
		JTextPane log = find(DebugPanel.getInstance(), JTextPane.class).get(0);
		// Logs at WARN through the program's own logging setup.
		LogConfig.getLogger(ClientGuiTest.class).warn("marker line for the log tab");
		// Polls for up to 5 seconds, because the line can reach the tab after the logging call
		// returns.
		for (int i = 0; i < 50 && !log.getText().contains("marker line for the log tab"); i++)
			Thread.sleep(100);
		assertTrue(log.getText().contains("WARN") && log.getText().contains("marker line for the log tab"));
	}

	@Test
	public void aboutBoxOpensTheSystemInformation() throws Exception {
		// Both properties are set before the dialog is fetched; the second has "password" in its
		// name and must not be listed.
		System.setProperty("showSystemInfo", "true");
		System.setProperty("some.password", "hidden");
		final AboutDialog about = AboutDialog.getInstance(MainFrame.getInstance(), ToolbarIcons.getIcon("logo_128"));
		JDialog box = dialog(() -> about.setVisible(true));
		JButton info = null;
		for (JButton b : find(box, JButton.class))
			if ("System information".equals(b.getText()))
				info = b;
		JDialog props = dialog(info::doClick);
		assertEquals("System properties", props.getTitle());
		JTable table = find(props, JTable.class).get(0);
		// A line break follows each name, so contains("java.version\n") matches that key exactly
		// and not a longer one beginning with it.
		String all = "";
		for (int r = 0; r < table.getRowCount(); r++)
			all += table.getValueAt(r, 0) + "\n";
		// Both dialogs are closed before the assertions so a failed check leaves no window open.
		props.dispose();
		box.dispose();
		assertTrue(all.contains("java.version\n"));
		assertFalse(all.contains("some.password"));
	}
}
