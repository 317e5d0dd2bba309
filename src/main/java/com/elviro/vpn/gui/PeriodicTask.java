/*
 * Poll task that, on Windows, refreshes the tray icon and fetches a token for an unconnected
 * server, and now and then checks the license or looks for updates. poll continues only when the
 * base tick() returns true, and tickCount counts those passes.
 */
package com.elviro.vpn.gui;

import app.poll.PollTaskBase;

import app.ui.UpdatePanel;

import app.license.LicenseManager;

import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import tray.TrayIconFactory;

public class PeriodicTask extends PollTaskBase {
	int tickCount = 0;
	private static PeriodicTask instance = null;
	
	public static PeriodicTask getInstance() {
		if (instance==null) {
			instance = new PeriodicTask();
		}
		return instance;
	}

	private PeriodicTask() {
		// Base-class state set before polling begins; tick() in PollTaskBase consumes it.
		counter = 1;
		setLimit(10);		
	}

	public void poll() {
		if (!tick())
			return;
		
		if (PlatformUtils.isWindows()) {
			// Updates the icon on every second pass that gets through tick().
			if (tickCount % 2 == 0) {
				TrayIconFactory.getHandler().updateIcon(true);				
			}
			if (!ClientState.getInstance().isClientMode() && PeerInfo.getLocalInfo().getRemoteHost() == null) {
				//refresh token
				VpnManager.getInstance().fetchToken();
			}
		}
		
		tickCount++;
		// When tickCount reaches 1084, a server whose license is invalid gets its port set to 1024
		// and a client checks for updates; the reset to 0 repeats the cycle.
		if (tickCount > 1083) {
			//check license
			if (!ClientState.getInstance().isClientMode()) {
				if (!LicenseManager.getInstance().isValid()) {
					VpnManager.setPort(1024);
				}
			}else {
				//check new update
				UpdatePanel.getInstance().checkForUpdate();
			}
			tickCount = 0;
		}
	}
}
