package com.elviro.vpn.gui;

import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Drives the client window as its user does (needs a display: xvfb-run). Modal dialogs are run on
 * their own thread and answered here.
 */
final class Gui {

	/** The client window, built as VPNGui.main builds it. */
	static synchronized MainFrame client() {
		if (MainFrame.getInstance() == null) {
			ClientState.getInstance().setMode(1);
			ConfigProperties.reload();
			LoginDialog.getInstance(new MainFrame());
		}
		return MainFrame.getInstance();
	}

	static <T> List<T> find(Container c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				out.add(type.cast(child));
			if (child instanceof Container)
				out.addAll(find((Container) child, type));
		}
		return out;
	}

	/** The field placed after the label with this text. */
	static <T> T field(Container c, String label, Class<T> type) {
		for (JLabel l : find(c, JLabel.class)) {
			if (label.equals(l.getText())) {
				Component[] row = l.getParent().getComponents();
				for (int i = 0; i < row.length - 1; i++)
					if (row[i] == l)
						return type.cast(row[i + 1]);
			}
		}
		throw new AssertionError("no field " + label);
	}

	static String titles(JTabbedPane tabs) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			t.add(tabs.getTitleAt(i));
		return t.toString();
	}

	static String stored(String key) throws Exception {
		return stored("config_client.properties", key);
	}

	static String stored(String file, String key) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		return p.getProperty(key);
	}

	private static Thread running;

	/** Starts the call on its own thread and returns the first dialog it shows, still open. */
	static JDialog dialog(Runnable call) throws Exception {
		List<Window> before = new ArrayList<Window>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				before.add(w);
		running = new Thread(call);
		running.start();
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !before.contains(w))
					return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog shown");
	}

	/** Runs the call, closes the message box it shows and returns the box's text. */
	static String message(Runnable call) throws Exception {
		JDialog d = dialog(call);
		List<JOptionPane> panes = find(d, JOptionPane.class);
		d.dispose();
		running.join(20000);
		if (panes.isEmpty())
			throw new AssertionError("not a message box: " + d.getTitle());
		return String.valueOf(panes.get(0).getMessage());
	}

	/** Presses Enter in the text area, as the keyboard does. */
	static void enter(final JTextArea input) throws Exception {
		final KeyEvent e = new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener l : input.getKeyListeners())
				l.keyPressed(e);
		});
	}
}
