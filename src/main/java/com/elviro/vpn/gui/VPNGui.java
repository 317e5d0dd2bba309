/*
 * Program entry point that brings up the GUI in client or server mode. main reads the mode from
 * the first argument, guards server mode against a second instance on a local port, picks the log
 * configuration, may relaunch through a Windows service and exit, then builds MainFrame and
 * decides whether to show it. Client mode logs in or shows the login dialog and starts a NAT
 * check. Server mode starts the VPN on a background thread, waits until the local peer info stops
 * reporting client, loads its settings panels, and registers a shutdown hook that sends SHUTDOWN
 * to the database.
 */
package com.elviro.vpn.gui;

import app.i18n.LocalizedMessages;

import app.launcher.PrivilegedLauncher;

import com.elviro.common.ThreadUtils;
import com.elviro.common.PlatformUtils;
import com.elviro.common.ui.ClosableDialog;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.Point;
import java.security.Security;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import app.firewall.PortMappingPanel;
import app.firewall.VpnServerSettingsPanel;
import app.access.AccessListPanel;
import app.logging.LogConfig;
import app.poll.PollThread;
import app.persistence.DataAccess;
import app.routes.RouteTablePanel;
import app.util.ProcessRunner;
import app.updater.NativeFiles;
import com.elviro.vpn.common.VpnManager;
import ipc.SingleInstance;
import nat.NatChecker;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * VPN entry
 */
public class VPNGui {
	/**
	 * Stays null until main has chosen the log config file and fetched the logger, which happens
	 * after the server-mode instance check.
	 */
	private static org.apache.log4j.Logger log = null;

	/**
	 * Runmode
	 * 0 - VPN-X Server Mode
	 * 1 - VPN-X Client Mode
	 */
	private static int runMode = 1;

	/**
	 * Starts the VPN service in a background thread
	 */
	public static void init() {
		// start2 runs on a new thread, so init returns at once and main has to poll for the local
		// peer info afterwards.
		new ServiceStarterThread().start();
	}

	/**
	 * Set system look and feel on Windows and Linux
	 */
	private static void configureLookAndFeel() {
		// Other platforms keep the default look and feel and font size.
		if (PlatformUtils.isWindows() || PlatformUtils.isLinux()) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				log.error(e, e);
			}

			// Font size is 13 for the TW and HK country codes and 12 for every other locale.
			if (Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("HK")) {
				ThreadUtils.setDefaultFontSize(13);
			} else {
				ThreadUtils.setDefaultFontSize(12);
			}
		}
	}

	public static void main(String[] args) {
		// A zero TTL stops the JVM caching DNS lookups, so host names are resolved again on each
		// lookup.
		Security.setProperty("networkaddress.cache.ttl", "0");

		ClientState.getInstance().setGuiEnabled(true);

		String testl4j = System.getProperty("testl4j");

		if (testl4j != null) {
			JOptionPane.showMessageDialog(null, testl4j, "message", JOptionPane.INFORMATION_MESSAGE);
		}

		if (args.length > 0) {
			// Only "servermode" (trimmed, any case) selects server mode; any other first argument,
			// or none, keeps client mode and the client log config.
			if (args[0].trim().equalsIgnoreCase("servermode")) {
				runMode = 0;
				ClientState.getInstance().setMode(runMode);

				// Failing to acquire the port means another instance holds it: that instance is
				// asked to show itself, and after 5 s the port is tried again. If it is still
				// held, a notice (unless disabled) is shown and the process exits with 0. An
				// interrupted sleep skips the second try and carries on with startup.
				if (!SingleInstance.tryAcquire(39880)) {
					// It seems that service mode has been loaded
					SingleInstance.sendMessage("show vpnx");

					try {
						Thread.sleep(5 * 1000);

						if (!SingleInstance.tryAcquire(39880)) {
							if (ConfigProperties.getBoolean("showServerRunningWarning", true)) {
								configureLookAndFeel();

								JOptionPane.showMessageDialog(null, LocalizedMessages.getBundleString("vpn",
										"anotherVPNXServerRunning"), LocalizedMessages.getGlobalString("message"),
										JOptionPane.INFORMATION_MESSAGE);
							}

							System.exit(0);
						}
					} catch (InterruptedException e) {
					}
				}
			} else {
				LogConfig.setConfigFile("logconfig_client.properties");
			}
		} else {
			LogConfig.setConfigFile("logconfig_client.properties");
		}

		// Set again after the branches so that client mode is recorded too.
		ClientState.getInstance().setMode(runMode);

		// Open remote registry
		if (PlatformUtils.isWindows()) {
			NativeFiles.cleanupTempFiles();

			// Both sc commands run with the native tools path prefixed.
			ProcessRunner.executeAll(false, ProcessRunner.nativeToolsPath() + "sc config RemoteRegistry start= auto",
					ProcessRunner.nativeToolsPath() + "sc start RemoteRegistry");
		}

		log = LogConfig.getLogger(VPNGui.class);

		if (log.isDebugEnabled()) {
			if (args.length > 0) {
				// Print arguments
				for (int i = 0; i < args.length; i++) {
					log.debug("Arg " + i + ": " + args[i]);
				}
			}

			log.debug("Run Mode:" + runMode);
		}

		// Launch this application in a privileged way
		if (PlatformUtils.isLinux()) {
			PrivilegedLauncher.launch();
		}

		configureLookAndFeel();

		/**
		 * Create Main Frame
		 */
		MainFrame mainFrame = null;

		LocalizedMessages.getBundleString("about", "productName");
		String s1 = LocalizedMessages.getBundleString("about", "version") + " "
				+ LocalizedMessages.getBundleString("about", "versionNumber");

		boolean isAutoLogin = false;

		boolean isLoginSucceeded = false;

		// Start polling thread, start polling information
		PollThread.getInstance().addTask(PeriodicTask.getInstance());

		LoginDialog loginDialog = null;

		ClientState.loadClientRoutes();

		if (runMode == 1) {
			/**
			 * Client installed as client service based launching style
			 */
			boolean isClientService = true;
			String clientService = System.getProperty("checkService");

			// A checkService property equal to "false" (any case), or no client service config,
			// turns the service path off.
			if (clientService != null && clientService.equalsIgnoreCase("false")) {
				isClientService = false;
			}

			if (!GeneralSettingsPanel.hasClientServiceConfig()) {
				isClientService = false;
			}

			if (isClientService && PlatformUtils.isWindows()) {
				System.setProperty("wrapper.native_library", "wrapper");

				// When not running as a service but the client service is installed, the service
				// is started through jstool and this process exits, leaving the GUI to run inside
				// the service.
				if (!WrapperManager.isLaunchedAsService() && !PlatformUtils.isServiceUnsupported()
						&& GeneralSettingsPanel.isClientServiceInstalled()) {
					// Relaunch through the client service
					ProcessRunner.execute("jstool.exe -t config/clientservice.conf", false);
					System.exit(0);
				}
			}

			mainFrame = new MainFrame();

			MainFrame.getInstance().setTitle("VPN-X " + LocalizedMessages.getGlobalString("client") + "---" + s1);
			MainFrame.getInstance().setSubtitle(MainFrame.getInstance().getTitle());

			loginDialog = LoginDialog.getInstance(MainFrame.getInstance());

			ThreadUtils.setFrameLocation(mainFrame, new Point(ConfigProperties.getInt("gui_frame_location_x", 0), ConfigProperties
					.getInt("gui_frame_location_y", 0)));

			// With autoLogin, the login is tried at once without showing the frame; its result
			// drives the Windows visibility choice below.
			if (ConfigProperties.getBoolean("autoLogin", false)) {
				isAutoLogin = true;
				isLoginSucceeded = loginDialog.login();
			} else {
				mainFrame.setVisible(true);

				loginDialog.setVisible(true);
			}

			// Client need to check its NAT type
			NatChecker.getInstance().startNatCheck();

			if (isClientService && PlatformUtils.isWindows()) {
				if (WrapperManager.isLaunchedAsService()) {
					// Register with the service wrapper
					WrapperManager.start(mainFrame, args);
				}
			}
		} else {
			/**
			 * Server
			 */
			if (PlatformUtils.isWindows()) {
				System.setProperty("wrapper.native_library", "wrapper");

				if (!WrapperManager.isLaunchedAsService() && !PlatformUtils.isServiceUnsupported()) {
					// Before launching the server service, the single-instance socket is closed
					// and a second passes, releasing the port before the relaunch.
					if(GeneralSettingsPanel.isServerServiceInstalled()) {
						// It's not launched as a service
						// Close single instance server socket first
						SingleInstance.close();
	
						ThreadUtils.sleep(1000);
	
						ProcessRunner.execute("jstool.exe -t config/service.conf", false);
						
						System.exit(0);
					}
				}
			}

			// Start main gui
			mainFrame = new MainFrame();

			MainFrame.getInstance().setTitle("VPN-X " + LocalizedMessages.getGlobalString("server") + "---" + s1);
			MainFrame.getInstance().setSubtitle(MainFrame.getInstance().getTitle());

			ThreadUtils.centerWindow(mainFrame);
		}
		
		ClosableDialog.setDefaultFrame(mainFrame);

		// On Windows with service support, a server hides the frame while the client service is
		// running; a client hides it after a successful auto-login, and after a failed one unless
		// showMainFrameWhenLoginFailed is true. Everywhere else the frame is shown.
		if (PlatformUtils.isWindows()) {
			if (PlatformUtils.isServiceUnsupported()) {
				mainFrame.setVisible(true);
			} else {
				if (!ClientState.getInstance().isClientMode()) {
					if (!GeneralSettingsPanel.isClientServiceRunning()) {
						mainFrame.setVisible(true);
					} else {
						mainFrame.setVisible(false);
					}
				} else {
					if (isAutoLogin) {
						if (isLoginSucceeded) {
							mainFrame.setVisible(false);
						} else {
							if (ConfigProperties.getBoolean("showMainFrameWhenLoginFailed", false)) {
								mainFrame.setVisible(true);
							} else {
								mainFrame.setVisible(false);
							}
						}
					} else {
						mainFrame.setVisible(true);
					}
				}
			}
		} else {
			/* Set frame visible */
			mainFrame.setVisible(true);
		}

		// loginDialog is only assigned in client mode, and bringing it forward is skipped after
		// auto-login.
		if (ClientState.getInstance().isClientMode() && !isAutoLogin) {
			loginDialog.toFront();
		}

		HtmlInfoPanel.getInstance().setHtml("ElviRo " + LocalizedMessages.getBundleString("about", "productPolicy"));

		// Running in server mode, init the gui
		if (!ClientState.getInstance().isClientMode()) {
			// Initializing local peer info
			SingleInstance.setMessageHandler(mainFrame);

			init();

			// Polls every 0.5 s until the local peer info stops reporting client; there is no time
			// limit, so startup blocks here until that changes, and the panels below are loaded
			// only after it.
			while (PeerInfo.getLocalInfo().isClient()) {
				try {
					Thread.sleep(500);

					if (log.isDebugEnabled()) {
						log.debug("Waiting for initialization local peer inforamtion.");
					}
				} catch (InterruptedException e) {
				}
			}

			VpnServerSettingsPanel.getInstance().refresh();

			// Load port mapping
			PortMappingPanel.getInstance().refreshTable();

			// Load routing map
			RouteTablePanel.getInstance().refresh();

			// Load access list
			if (AccessListPanel.getInstance() != null) {
				AccessListPanel.getInstance().checkWhitelist();
			}

			ClientState.getInstance().setUpgradeRequired(true);

			if (PlatformUtils.isWindows()) {
				if (WrapperManager.isLaunchedAsService()) {
					// Register with the service wrapper
					WrapperManager.start(mainFrame, args);
				}
			}

			if (runMode == 0) {
				// Whenever the VPN-X is shut down, send a SHUTDOWN statement
				// to the database, preventing data loss.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						// The hook sends SHUTDOWN to the database and then sleeps 3 s, holding up
						// JVM exit for that time.
						DataAccess.executeSql("SHUTDOWN");

						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Thread used by init to call VpnManager.start2 away from the main thread.
	 */
	private static class ServiceStarterThread extends Thread {
		public void run() {
			VpnManager.getInstance().start2();
		}
	}
}
