/*
 * Reacts to server events for the Swing GUI. getInstance creates one listener and registers it
 * with EventDispatcher, which then calls onEvent for each event. onEvent ignores every event whose
 * type is not 1 and branches on the subtype, and for several subtypes acts only when the detail
 * type is -1. Depending on the branch, it updates the frame title, the info panel or tables, shows
 * modal error dialogs, shuts the VpnManager down, or exits the application. Some steps are handed
 * to new threads instead of running on the calling thread.
 */
package com.elviro.vpn.gui;

import event.ServerEvent;

import event.ServerEventListener;

import app.i18n.LocalizedMessages;
import app.poll.PollThread;

import app.routes.RoutingSettingsPanel;
import app.access.AccessPanel;
import app.firewall.FirewallPortPanel;
import app.ui.license.LicensePanel;
import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.ConfigProperties;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.Color;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * GuiEventListener provides event callback for GUI
 */
public class GuiEventListener implements ServerEventListener {
	private static org.apache.log4j.Logger log = LogConfig
			.getLogger(GuiEventListener.class);
	/**
	 * Lazily created singleton; it stays null until the first getInstance call, which is also when
	 * the listener gets registered with the dispatcher.
	 */
	private static GuiEventListener instance = null;

	public static GuiEventListener getInstance() {
		// Registration happens only on the first call, so later calls return the same object
		// without adding it to the dispatcher again.
		if (instance == null) {
			instance = new GuiEventListener();
			EventDispatcher.getInstance().addListener(instance);
		}
		return instance;
	}

	/**
	 * Each event is handled by at most one branch, chosen by subtype; subtypes 2, 3, 4 and 7, and
	 * any subtype without a branch, have no effect.
	 */
	public void onEvent(ServerEvent event) {
		if (event.getType() != 1) {
			return;
		}

		if (event.getSubtype() == 7
				|| event.getSubtype() == 3
				|| event.getSubtype() == 4) {
			// No action needed
		} else if (event.getSubtype() == 0) {
			// The access table is refreshed for every subtype-0 event, before the detail type is
			// checked.
			AccessPanel.getInstance().refreshTable();

			// Whether open /dev/net/tun successfully
			if (event.getDetailType() == -1) {
				// The status is set to 4 before the dialog appears, and the VPN is shut down only
				// after the user closes the modal dialog.
				ClientState.getInstance().setStatus(4);

				JOptionPane.showMessageDialog(MainFrame.instance,
						LocalizedMessages.getBundleString("vpn", "openDeviceError"),
						LocalizedMessages.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);

				VpnManager.getInstance().shutdown();
			} else {
				// On success, only a Linux host that is not in client mode updates the NAT
				// interface; a client just logs at debug level.
				if (PlatformUtils.isLinux()) {
					// Setting NAT rule for created tun device
					if (!ClientState.getInstance().isClientMode()) {
						RoutingSettingsPanel.getInstance().updateNatInterface();
					} else if (log.isDebugEnabled()) {
						log.debug("You are client");
					}
				}
			}
		} else if (event.getSubtype() == 6) {
			if (MainFrame.getInstance() != null) {
				MainFrame.getInstance().setTitle(
						MainFrame.getInstance().getSubtitle());
			}
		} else if (event.getSubtype() == 1) {
			PeerInfo localPeerInfo = PeerInfo.getLocalInfo();

			// The title is rebuilt from the stored subtitle each time, so repeated events do not
			// pile text onto it, e.g. subtitle "X" becomes X(<loginAs> "name" <usingProtocol>
			// <protocol>); subtype 6 resets it to the subtitle alone.
			if (MainFrame.getInstance() != null) {
				MainFrame.getInstance().setTitle(
						MainFrame.getInstance().getSubtitle()
								+ "("
								+ LocalizedMessages.getBundleString("vpn",
										"loginAs")
								+ " \""
								+ localPeerInfo.getDisplayName()
								+ "\" "
								+ LocalizedMessages.getBundleString("vpn",
										"usingProtocol")
								+ " "
								+ localPeerInfo.getProtocol() + ")");
			}
		} else if (event.getSubtype() == 2) {
			// No action needed
		} else if (event.getSubtype() == 8) {
			if (event.getDetailType() == -1) {
				PeerInfo localPeerInfo = PeerInfo.getLocalInfo();

				// A client that is not yet ready returns here, so a -1 detail then causes no
				// shutdown, dialog or exit.
				if (localPeerInfo.isClient()
						&& !localPeerInfo.isReady()) {
					return;
				}

				// Shutdown comes before the two modal dialogs, and exitApplication runs only after
				// the user has closed both.
				VpnManager.getInstance().shutdown();

				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn",
						"readDeviceError"), LocalizedMessages
						.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);
				
				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn",
						"fatalErrorProgramExit"), LocalizedMessages
						.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);
				
				MainFrame.exitApplication(
						-1,
						true);
			}
		} else if (event.getSubtype() == 9) {
			if (event.getDetailType() == -1) {
				// Same sequence as subtype 8 with the write-error message, but without the
				// client-readiness check.
				VpnManager.getInstance().shutdown();

				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn",
						"writeDeviceError"), LocalizedMessages
						.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);
				
				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn",
						"fatalErrorProgramExit"), LocalizedMessages
						.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);
				
				MainFrame.exitApplication(
						-1,
						true);
			}
		} else if (event.getSubtype() == 10) {
			if (event.getDetailType() == -1) {
				VpnManager.getInstance().shutdown();

				// The error dialog is parented to the login dialog when that is showing, so it
				// appears above it; otherwise it goes to the main frame. The message text is the
				// event detail itself.
				LoginDialog loginDialog = LoginDialog.getInstance(MainFrame.getInstance());

				JOptionPane.showMessageDialog(
						loginDialog != null && loginDialog.isVisible() ? loginDialog : MainFrame.instance,
						event.getDetail(),
						LocalizedMessages.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);
			}
		} else if (event.getSubtype() == 18) {
			// Autologin
			LoginDialog.getInstance(MainFrame.getInstance()).login();
		} else if (event.getSubtype() == 13
				|| event.getSubtype() == 14) {
			if (event.getDetailType() == -1) {
				// For subtypes 13 and 14 the status is set to 4 and the application exits once the
				// detail message and the exit notice are dismissed; unlike subtypes 8 and 9, no
				// VpnManager shutdown is called here.
				ClientState.getInstance().setStatus(4);

				JOptionPane.showMessageDialog(MainFrame.instance, event.getDetail(),
						LocalizedMessages.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);
				
				JOptionPane.showMessageDialog(MainFrame.instance, LocalizedMessages.getBundleString("vpn",
						"fatalErrorProgramExit"), LocalizedMessages
						.getGlobalString("error"),
						JOptionPane.ERROR_MESSAGE);
				
				MainFrame.exitApplication(
						-1,
						true);
			}
		} else if (event.getSubtype() == 1000) {
			// Exceeding the concurrent limit only shows a yellow notice; the VPN keeps running.
			HtmlInfoPanel.getInstance().setHtml(LocalizedMessages.getBundleString("vpn", "exceedLicenseLimitedConcurrentNumber"), Color.YELLOW);
		} else if (event.getSubtype() == 1001) {
			HtmlInfoPanel.getInstance().setHtml(LocalizedMessages.getBundleString("vpn", "licenseExpired"), Color.RED);
			
			// An expired license shows a red notice, stops the VPN, and then refreshes the license
			// panel.
			VpnManager.getInstance().shutdown();
			
			LicensePanel.getInstance().refresh();
		} else if (event.getSubtype() == 20000) {
			// Only a server whose main frame is visible gets the progress glass pane.
			if (!ClientState.getInstance().isClientMode() && MainFrame.getInstance().isVisible()) {
				final ProgressPanel progressPanel = ProgressPanel.getDefaultInstance();
				// Installing the glass pane and starting the progress animation run on a new
				// thread, not on the thread delivering the event.
				new Thread(new Runnable() {
					public void run() {
						MainFrame.getInstance().setGlassPane(progressPanel);

						progressPanel.start();
					}
				}).start();
			}
		} else if (event.getSubtype() == 20001) {
			// A restart builds a new poll thread: the periodic task goes on with it.
			PollThread.getInstance().addTask(PeriodicTask.getInstance());
			if (!ClientState.getInstance().isClientMode()) {
				// Stopped on a separate thread too: the dispatcher may deliver 20001 before 20000,
				// and stop waits for that start, which is delivered only once this handler returns.
				final ProgressPanel progressPanel = ProgressPanel.getDefaultInstance();
				new Thread(new Runnable() {
					public void run() {
						progressPanel.stop();
					}
				}).start();

				// The flag defaults to true when absent and is set to false before the thread
				// starts, so the firewall ports are opened only on the first server run, even if
				// this event arrives again.
				if (ConfigProperties.getBoolean("isServerFirstRun", true)) {
					ConfigProperties.setString("isServerFirstRun", "false");
					
					new Thread() {
						public void run() {
							// Opening firewall ports runs on its own thread, so this handler
							// returns without waiting for it.
							FirewallPortPanel firewallPanel = FirewallPortPanel.getInstance();

							if(instance != null) {
								firewallPanel.openFirewallPorts();
							}
						}
					}.start();
				}
			}
		}
	}
}
