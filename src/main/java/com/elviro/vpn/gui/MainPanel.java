/*
 * Builds the main window content: a toolbar, a set of tabs chosen by client mode and configuration
 * flags, and the HTML info panel at the bottom. The single instance comes from getInstance, which
 * also registers it for server events and update notices and creates the GUI event listener.
 * Server events of type 1 switch which of the connect and disconnect buttons is enabled. Update
 * messages select the last tab. Building the tabs also registers the error reporter, installs log
 * redirection and, on Windows NT, writes the version into the uninstall registry key.
 */
package com.elviro.vpn.gui;

import app.access.AccessPanel;
import gui.chat.ChatPanel;
import event.ServerEvent;
import event.ServerEventListener;
import app.i18n.LocalizedMessages;
import app.ui.license.LicensePanel;
import app.logging.LogConfig;
import logredirect.LogRedirector;
import app.updater.ErrorReporter;
import app.ui.UpdatePanel;
import useraccount.UserListPanel;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;
import com.elviro.common.nativetool.windows.RegistryException;
import com.elviro.common.nativetool.windows.RegistryOperator;
import com.elviro.common.ui.AboutDialog;
import com.elviro.update.UpdateListener;
import com.elviro.update.UpdateNotifier;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * Contains the main VPN panels.
 *
 */
public class MainPanel extends JPanel implements ServerEventListener,
		UpdateListener {

	private static Logger logger = LogConfig.getLogger(MainPanel.class);

	private JToolBar toolBar = null;

	private JMenuBar menuBar = null;

	private JButton disconnectButton = null;
	private JButton connectButton = null;
	private JButton trayButton = null;
	private JButton exitButton = null;
	private JButton aboutButton = null;

	private JTabbedPane tabbedPane;

	private static MainPanel instance = null;

	/**
	 * Listeners are added only on the first call, right after the panel is fully built, so each
	 * one registers once.
	 */
	public static MainPanel getInstance() {
		if (instance == null) {
			instance = new MainPanel();
			// Listeners
			EventDispatcher.getInstance().addListener(instance);
			// Called only so that the listener instance exists; the result is not kept.
			GuiEventListener.getInstance();
			//auto update
			UpdateNotifier.getInstance().addListener(instance);
		}
		return instance;
	}

	private MainPanel() {
		initLayout();
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initLayout() {
		this.setLayout(new BorderLayout());
		this.setSize(300, 200);

		if (PlatformUtils.isWindows()) {
			add(getToolBar(), BorderLayout.NORTH);
		} else {
			add(getToolBar(), BorderLayout.NORTH);
		}
		// buildTabs also performs the one-time error reporter, log redirection and registry steps.
		add(buildTabs(), BorderLayout.CENTER);
		add(HtmlInfoPanel.getInstance(), BorderLayout.SOUTH);
	}

	/**
	 * The tabbed panes as the content of peer
	 *
	 */
	private JTabbedPane buildTabs() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.addTab(LocalizedMessages.getGlobalString("status"), ToolbarIcons.getIcon("userStatus"),
					app.peer.MainPanel.getInstance());

			// User management and license tabs are added only outside client mode.
			if (!ClientState.getInstance().isClientMode()) {
				tabbedPane.addTab(LocalizedMessages.getBundleString("vpn", "userManagement"), ToolbarIcons.getIcon("userManagement"),
						UserListPanel.getInstance());
				tabbedPane.addTab(LocalizedMessages.getGlobalString("license"), ToolbarIcons.getIcon("license"),
						LicensePanel.getInstance());
			}
			
			// Each of these tab flags counts as true when the property is missing.
			if (ConfigProperties.getBoolean("gui_configuration", true)) {
				tabbedPane.addTab(LocalizedMessages.getGlobalString("config"), ToolbarIcons.getIcon("configure"),
						MainTabbedPanel.getInstance());
			}

			if (ConfigProperties.getBoolean("gui_chat_room", true)) {
				tabbedPane.addTab(LocalizedMessages.getBundleString("vpn", "vpnChatRoom"), ToolbarIcons.getIcon("chat"),
						ChatPanel.getOrCreateChat("*"));
			}
			
			if (ConfigProperties.getBoolean("gui_accesscontrol", true)) {
				tabbedPane.addTab(LocalizedMessages.getBundleString("vpn", "accessControl"), ToolbarIcons.getIcon("accesscontrol"),
						AccessPanel.getInstance());
			}
			if (ConfigProperties.getBoolean("gui_log", true)) {
				tabbedPane.addTab(LocalizedMessages.getGlobalString("log"), ToolbarIcons.getIcon("diagnostication"),
						DebugPanel.getInstance());
			}
			ErrorReporter.register(MainFrame.getInstance());
			LogRedirector.install(null);
			// software update pane
			tabbedPane.addTab(LocalizedMessages.getGlobalString("softwareupdate"), ToolbarIcons.getIcon("softwareupdate"),
					UpdatePanel.getInstance());
			
			// Update the registry information with the current version
			if (PlatformUtils.isWindowsNt()) {

				// The version is written under this uninstall key, using the same strings the
				// about bundle supplies.
				String KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\" +
						"Windows\\CurrentVersion\\Uninstall\\VPN-X";
				// The finally block closes the key even if a save throws. Registry errors are
				// logged, and building the tabs carries on.
				try {
					RegistryOperator update = new RegistryOperator(KEY, true);
					try {
						update.save("DisplayVersion", 
								LocalizedMessages.getBundleString("about", "versionNumber"));
						update.save("DisplayName", 
								LocalizedMessages.getBundleString("about", "productName") 
								+ " " +
								LocalizedMessages.getBundleString("about", "versionNumber"));
					} finally {
						update.close();
					}
				} catch (RegistryException ex) {
					logger.error("Update register version error!" + ex.getLocalizedMessage());
				}
				
			}
		}
		return tabbedPane;
	}

	/**
	 *
	 * Make sure we select the last added tab.
	 */
	public void selectLastTab() {
		// buildTabs returns the existing pane here. As built above, the last tab is software
		// update; with no tabs the index falls back to 0.
		buildTabs().setSelectedIndex(
				tabbedPane.getTabCount() > 0 ? tabbedPane.getTabCount() - 1 : 0);
	}

	/**
	 * This method initializes jJMenuBar
	 *
	 * @return javax.swing.JMenuBar
	 */
	private JMenuBar getMenuBar() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			JMenu menu = new JMenu("test");
			JMenuItem item = new JMenuItem("test item");
			menu.add(item);
			menuBar.add(menu);
		}
		return menuBar;
	}

	/**
	 * This method initializes jToolBar
	 *
	 * @return javax.swing.JToolBar
	 */
	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();

			// client mode
			if (ClientState.getInstance().isClientMode()) {
				toolBar.add(getConnectButton());
				toolBar.add(getDisconnectButton());
			}

			// The tray button is shown on Mac or when the Java version string starts with "1.6".
			if (PlatformUtils.isMac()
					|| PlatformUtils.getJavaVersion().startsWith("1.6")) {
				toolBar.add(getTrayButton());
			}

			toolBar.add(getExitButton());
			toolBar.add(getAboutButton());

			// This creates and disables the disconnect button even outside client mode, where it
			// is not on the toolbar.
			getDisconnectButton().setEnabled(false);
		}
		return toolBar;
	}

	/**
	 * This method initializes jButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getDisconnectButton() {
		if (disconnectButton == null) {
			disconnectButton = new JButton();
			disconnectButton.setIcon(ToolbarIcons.getIcon("disconnect"));
			disconnectButton.setToolTipText(LocalizedMessages.getBundleString("vpn", "disconnectVPN"));
			disconnectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The buttons are switched right away, without waiting for a server event to
					// confirm the shutdown.
					VpnManager.getInstance().shutdown();
					getDisconnectButton().setEnabled(false);
					getConnectButton().setEnabled(true);
				}
			});
		}
		return disconnectButton;
	}

	private JButton getTrayButton() {
		if (trayButton == null) {
			trayButton = new JButton();
			trayButton.setIcon(ToolbarIcons.getIcon("iconfy"));
			trayButton.setToolTipText(LocalizedMessages.getBundleString("vpn", "trayiconfy"));
			trayButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only hides the frame; the application keeps running.
					MainFrame.instance.setVisible(false);
				}
			});
		}
		return trayButton;
	}

	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton();
			exitButton.setIcon(ToolbarIcons.getIcon("exit"));
			exitButton.setToolTipText(LocalizedMessages.getGlobalString("exit"));
			exitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainFrame.exit();
				}
			});
		}
		return exitButton;
	}

	private JButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JButton();
			connectButton.setIcon(ToolbarIcons.getIcon("connect"));
			connectButton.setToolTipText(LocalizedMessages.getBundleString("vpn", "connectVPN"));
			connectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens the login dialog; the button states change later through onEvent.
					LoginDialog.getInstance(MainFrame.getInstance()).setVisible(
							true);
				}
			});
		}
		return connectButton;
	}

	private JButton getAboutButton() {
		if (aboutButton == null) {
			aboutButton = new JButton();
			aboutButton.setIcon(ToolbarIcons.getIcon("about"));
			aboutButton.setToolTipText(LocalizedMessages.getGlobalString("about"));
			aboutButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					AboutDialog ad = AboutDialog.getInstance(MainFrame
							.getInstance(), ToolbarIcons.getIcon("logo_128"));
					ThreadUtils.centerWindow(ad);
					ad.setVisible(true);
				}
			});
		}
		return aboutButton;
	}

	public void onEvent(ServerEvent event) {
		// only lifecycle events (type 1) change the button states
		if (event.getType() != 1) {
			return;
		}

		// For these subtypes the detail type decides the state. For example, subtype 8 with detail
		// 1 or -999 enables disconnect, while subtype 8 with detail 2 enables connect.
		if (event.getSubtype() == 0

				|| event.getSubtype() == 8 ||

				event.getSubtype() == 9

				|| event.getSubtype() == 10) {

			if (!(event.getDetailType() == 1 || event.getDetailType() == -999)) {
				getDisconnectButton().setEnabled(false);
				getConnectButton().setEnabled(true);
			} else {
				getDisconnectButton().setEnabled(true);
				getConnectButton().setEnabled(false);
			}

		}
		
		// Subtype 6 always re-enables connect, whatever the detail type.
		if (event.getSubtype() == 6) {
			getDisconnectButton().setEnabled(false);
			getConnectButton().setEnabled(true);
		}
	}

	/**
	 * Does nothing when enableUpdateNotification is false; it defaults to true. The pane already
	 * exists because the constructor builds it.
	 */
	public void onMessage(String message) {
		if (ConfigProperties.getBoolean("enableUpdateNotification", true)) {

			tabbedPane.setSelectedIndex(tabbedPane.getTabCount() > 0 ? tabbedPane.getTabCount() - 1 : 0);

		}
	}
}
