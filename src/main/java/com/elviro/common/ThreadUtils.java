package com.elviro.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Small helpers for threads, windows, dates and files.
 */
public class ThreadUtils {
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	/** Sleeps; an interrupt only ends the sleep early. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static Window getWindow(Component c) {
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	public static Frame getParentFrame(Component c) {
		return JOptionPane.getFrameForComponent(c);
	}

	public static RootPaneContainer getRootPaneContainer(Component c) {
		return c instanceof RootPaneContainer ? (RootPaneContainer) c
				: (RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, c);
	}

	public static void centerWindow(Window w) {
		w.setLocationRelativeTo(null);
	}

	/** Moves the frame to p, kept inside the screen. */
	public static void setFrameLocation(Frame f, Point p) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int x = Math.max(0, Math.min(p.x, screen.width - f.getWidth()));
		int y = Math.max(0, Math.min(p.y, screen.height - f.getHeight()));
		f.setLocation(x, y);
	}

	/** Places a window over its owner (or the screen) before it is shown. */
	public static void prepareWindow(Window w) {
		w.setLocationRelativeTo(w.getOwner());
	}

	public static void setDefaultFontSize(int size) {
		Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, new FontUIResource(((Font) value).deriveFont((float) size)));
			}
		}
	}

	public static Properties loadProperties(String path) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	/** The time of day in a DateFormat style (SHORT, MEDIUM, LONG or FULL). */
	public static String formatTime(long millis, int style) {
		return DateFormat.getTimeInstance(style).format(new Date(millis));
	}

	/** The date in a DateFormat style (SHORT, MEDIUM, LONG or FULL). */
	public static String formatDate(long millis, int style) {
		return DateFormat.getDateInstance(style).format(new Date(millis));
	}

	/** A random id of letters and digits, safe in file names. */
	public static String generateId(int length) {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < length; i++) {
			id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		return id.toString();
	}

	public static void sortVector(Vector v) {
		Collections.sort(v);
	}
}
