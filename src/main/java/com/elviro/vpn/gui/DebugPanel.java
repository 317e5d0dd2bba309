/*
 * Shows a log console with a clear button, plus debugging controls. Those controls start hidden
 * unless a debug system property is set, and pressing Ctrl+Shift+Alt+D on the clear button reveals
 * them. The single instance registers with the event dispatcher, so when trace is checked each
 * server event is appended to the console. It also starts a console monitor thread. The debug
 * checkbox sets the level of each current log4j logger from the filter text, or resets them all to
 * WARN when unchecked. The invoke button loads a class from a jar path and either runs its main
 * method or shows it as a window.
 */
package com.elviro.vpn.gui;

import event.ServerEvent;
import event.ServerEventListener;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;

import com.elviro.common.ui.ConsolePanel;
import com.elviro.vpn.common.EventDispatcher;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Diagnostic log panel with hidden debugging controls.
 *
 */
public class DebugPanel extends JPanel implements ServerEventListener,
		ActionListener {

	private static Logger LOG = LogConfig.getLogger(DebugPanel.class);

	private ConsolePanel logPanel = null;
	private JButton clearButton = null;
	private JCheckBox traceCheckBox = new JCheckBox(LocalizedMessages.getBundleString("vpn", "traceEvent"));
	// enable debug
	private JCheckBox debugCheckBox = new JCheckBox(LocalizedMessages.getGlobalString("debug"));

	private JTextField filterField = new JTextField();
	private JTextField jarPathField = new JTextField();
	private JTextField classNameField = new JTextField();
	private JButton invokeButton = new JButton("Invoke");
	private static DebugPanel instance = null;

	/**
	 * Only the presence of the property counts; any value, even an empty one, shows the controls
	 * at startup.
	 */
	private static boolean debugMode = (System.getProperty("birdssoftaproxy.debug", null) != null);

	/**
	 * The first call builds the panel, and the constructor registers it with the dispatcher and
	 * starts the monitor thread, so this happens once per instance.
	 */
	public static DebugPanel getInstance() {
		if (instance == null) {
			instance = new DebugPanel();

		}
		return instance;
	}

	/**
	 * Dynamic class invocation.
	 *
	 * @param jarPath
	 *            location to find the class/jar
	 * @param className
	 *            the class name to look for. If the class has a
	 *            "public static void main(String[])" method, it is called.
	 *            Otherwise the class is instantiated and its
	 *            setSize(300, 200) and setVisible(true) methods are called
	 *            when present.
	 */
	public static void invokeClass(String jarPath, String className) {
		Class clazz = null;

		Method mainMethod = null;

		try {
			// The path is used as a file URL: "/opt/t.jar" becomes file:/opt/t.jar. URLClassLoader
			// treats a URL ending in "/" as a class directory and anything else as a jar.
			URL url = new URL("file:" + jarPath);
			URL[] urls = new URL[1];
			urls[0] = url;
			clazz = new URLClassLoader(urls).loadClass(className);
			Method[] methods = clazz.getMethods();

			Method setVisibleMethod = null; // To call setVisible(true)
			Method setSizeMethod = null; // To call setSize(300,200)

			// getMethods includes inherited public methods. The loop stops at the first
			// main(String[]). A setVisible or setSize found before main is kept but not used.
			// setVisible is matched by name only, so the last overload seen wins.
			for (Method method : methods) {
				String mString = method.toString();

				if (mString.endsWith("main(java.lang.String[])")) {
					mainMethod = method;
					break;
				}

				if (method.getName().equals("setVisible"))
					setVisibleMethod = method;

				if (mString.endsWith("setSize(int,int)"))
					setSizeMethod = method;
			}
			if (mainMethod != null) {
				// The String[] is wrapped in an Object[] so it is passed as the single argument
				// rather than spread as varargs; the null target means main is called statically.
				mainMethod.invoke(null, new Object[] { new String[0] });
			} else {
				// This needs an accessible no-argument constructor; otherwise the exception lands
				// in the catch below.
				Object instance = clazz.newInstance();

				if (setSizeMethod != null)
					setSizeMethod.invoke(instance, new Object[] { new Integer(
							300), new Integer(200) });

				if (setVisibleMethod != null)
					setVisibleMethod.invoke(instance, new Object[] { new Boolean(
							true) });
			}

		} catch (Exception e) {
			// Load, reflection and invocation failures are all logged here and never rethrown to
			// the caller.
			LOG.error(e, e);
		}
	}

	/**
	 * Intentionally empty.
	 */
	public void doNothing() {
	}

	private DebugPanel() {
		initComponents();
		EventDispatcher.getInstance().addListener(this);
		new ConsoleMonitor().start();
	}

	/**
	 * Events are dropped unless trace is checked.
	 */
	public void onEvent(ServerEvent evt) {
		if (traceCheckBox.isSelected())
			logMessage("" + evt);
	}

	public void logMessage(final String l) {
		logPanel.appendLine(l);
	}

	/**
	 * An empty filter gives WARN and a leading "*" gives DEBUG for everything. Otherwise each
	 * comma-separated entry is a substring match. Example: "vpn,net" makes
	 * "com.elviro.vpn.gui.MainPanel" DEBUG and "org.apache.x" WARN. Entries are not trimmed, so
	 * "vpn, net" matches " net" with its space.
	 */
	private Level resolveLevel(String loggerName) {
		String filterStr = filterField.getText().trim();

		if (filterStr.equals(""))
			return Level.WARN;

		if (filterStr.startsWith("*"))
			return Level.DEBUG;

		String[] filters = filterStr.split(",");
		for (int i = 0; i < filters.length; i++)
			if (loggerName.indexOf(filters[i]) >= 0)
				return Level.DEBUG;

		// Default
		return Level.WARN;
	}

	public void actionPerformed(ActionEvent e) {
		// Action for enable/disable debug
		if (e.getSource() == debugCheckBox) {
			// Apply the filters
			if (debugCheckBox.isSelected()) {

				// Only loggers that already exist are adjusted; loggers created after the click
				// keep whatever level they get elsewhere.
				Enumeration theLoggers = LOG.getLoggerRepository()
						.getCurrentCategories();
				while (theLoggers.hasMoreElements()) {
					Logger l = (Logger) theLoggers.nextElement();
					l.setLevel(resolveLevel(l.getName()));

					// Each logger switched to DEBUG is also printed to standard output, so the
					// effect of the filter can be checked.
					if (l.getLevel().equals(Level.DEBUG)) {
						System.out.println(l.getName() + "                "
								+ l.getLevel());
					}
				}
			} else {
				Enumeration theLoggers = LOG.getLoggerRepository()
						.getCurrentCategories();
				while (theLoggers.hasMoreElements()) {
					Logger l = (Logger) theLoggers.nextElement();
					l.setLevel(Level.WARN);
				}
				// log4j does not include the root logger in getCurrentCategories, so it is set
				// separately here; checking the box leaves the root level unchanged.
				Logger.getRootLogger().setLevel(Level.WARN);
			}
		}

		// Action for the test button
		if (e.getSource() == invokeButton) {
			// Both fields are trimmed, so stray spaces do not end up in the URL or the class name.
			invokeClass(jarPathField.getText().trim(), classNameField.getText()
					.trim());
		}
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initComponents() {
		this.setName("Initializing");
		GridBagConstraints gridBagConstraints;

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);

		this.setLayout(new GridBagLayout());
		this.setSize(600, 480);

		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;

		// The filter field takes column 0 of the first row, which stretches with weightx 1.0.
		add(filterField, gridBagConstraints);

		if (debugMode)
			filterField.setVisible(true);
		else {
			filterField.setVisible(false);
			// GridBagLayout skips invisible components, so an empty label is placed in the same
			// cell to keep the stretching column when the field is hidden.
			add(new JLabel(""), gridBagConstraints);
		}

		gridBagConstraints.gridx++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.fill = GridBagConstraints.CENTER;
		add(traceCheckBox, gridBagConstraints);
		if (debugMode)
			traceCheckBox.setVisible(true);
		else
			traceCheckBox.setVisible(false);

		gridBagConstraints.gridx++;
		add(debugCheckBox, gridBagConstraints);
		if (debugMode)
			debugCheckBox.setVisible(true);
		else
			debugCheckBox.setVisible(false);

		gridBagConstraints.gridx++;
		add(getClearButton(), gridBagConstraints);

		// The second row holds the jar path, class name and invoke controls.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(jarPathField, gridBagConstraints);
		jarPathField.setToolTipText("Jar Full Path");
		if (debugMode)
			jarPathField.setVisible(true);
		else
			jarPathField.setVisible(false);

		gridBagConstraints.gridx++;
		add(classNameField, gridBagConstraints);
		classNameField.setToolTipText("Class Name");
		if (debugMode)
			classNameField.setVisible(true);
		else
			classNameField.setVisible(false);

		gridBagConstraints.gridx++;
		gridBagConstraints.weightx = 0.0;
		add(invokeButton, gridBagConstraints);
		if (debugMode)
			invokeButton.setVisible(true);
		else
			invokeButton.setVisible(false);
		invokeButton.addActionListener(this);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// The console spans all four columns and, with weighty 1.0, takes the remaining height.
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(getLogPanel(), gridBagConstraints);
		debugCheckBox.addActionListener(this);
	}

	/**
	 * This method initializes the log panel
	 *
	 * @return the console panel
	 */
	private ConsolePanel getLogPanel() {
		if (logPanel == null) {
			logPanel = new ConsolePanel();
			logPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		}
		return logPanel;
	}

	/**
	 * This method initializes jButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getClearButton() {
		if (clearButton == null) {
			clearButton = new JButton();
			clearButton.setText(LocalizedMessages.getGlobalString("clear"));
			// Clicking clears the console; other listeners can be added through addClearListener.
			clearButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					DebugPanel.this.logPanel.clearText();

				}
			});
			clearButton.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// The modifiers must equal exactly Ctrl+Shift+Alt, so holding an extra key
					// such as Meta does not trigger it. Controls once shown are not hidden again
					// here.
					if (e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)
							&& (e.getKeyCode() == KeyEvent.VK_D)) {
						// Show the debugging controls
						traceCheckBox.setVisible(true);
						debugCheckBox.setVisible(true);
						filterField.setVisible(true);
						jarPathField.setVisible(true);
						classNameField.setVisible(true);
						invokeButton.setVisible(true);
					}
				}
			});
		}
		return clearButton;
	}

	/**
	 * Added listeners run in addition to the one that clears the console.
	 */
	public void addClearListener(ActionListener listener) {
		this.getClearButton().addActionListener(listener);
	}
}
