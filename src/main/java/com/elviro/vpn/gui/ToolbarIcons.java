/*
 * Fills the shared icon registry. registerDefaultIcons first runs ImageRegistry's base
 * registration, then adds this program's icons under string keys that other code looks up, loading
 * each image from the classpath. The logo images depend on ClientState's client mode, so the mode
 * has to be set before this is called for the matching set to load.
 */
package com.elviro.vpn.gui;

import com.elviro.common.ui.ImageRegistry;
import com.elviro.vpn.common.ClientState;

public class ToolbarIcons extends ImageRegistry {
	/**
	 * Register default icons
	 */
	public static void registerDefaultIcons() {
		// The base set is registered first, so every key put below is registered after it.
		ImageRegistry.registerDefaultIcons();

		// Paths begin with "/" so getResource resolves them from the classpath root rather than
		// relative to this class's package.
		putIcon("welcome", new javax.swing.ImageIcon(ToolbarIcons.class.getResource(
				"/images/button/kadu.png")));
		
		putIcon("about", new javax.swing.ImageIcon(ToolbarIcons.class.getResource(
				"/images/button/about24.gif")));
		
		putIcon("disconnect", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/connect_no.png")));
		putIcon("connect", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/connect_established.png")));
		
		putIcon("iconfy", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/window_nofullscreen.png")));
		
		// The mode decides which pair of logo files is stored; the keys "logo" and "logo_128" are
		// the same in both modes, so callers need not check the mode themselves.
		if(ClientState.getInstance().isClientMode()) {
			putIcon("logo", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/common/logo_client_32.png")));
			putIcon("logo_128", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/common/logo_client_128.png")));
		} else {
			putIcon("logo", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/common/logo_server_32.png")));
			putIcon("logo_128", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/common/logo_server_128.png")));
		}
		
		putIcon("showMainFrame", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/top.png")));
		putIcon("exit", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/system-log-out.png")));
		
		putIcon("userStatus", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/system-search.png")));

		putIcon("diagnostication", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/messagebox_info.png")));
		
		putIcon("accesscontrol", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/lock.png")));
		
		putIcon("chat", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/chat.png")));
		
		putIcon("folder", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/folder.png")));
		
		putIcon("appleFolder", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/apple-folder.png")));
		
		putIcon("userManagement", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/system-users.png")));
		
		putIcon("configure", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/configure.png")));
		putIcon("softwareupdate", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/software-update.png")));
		
		putIcon("video", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/camera-video.png")));
		
		putIcon("license", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/license.png")));
		putIcon("license", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/license.png")));
		
		// The status keys ok, prepare and block map to green, yellow and red images.
		putIcon("ok", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/status/green.png")));
		putIcon("prepare", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/status/yellow.png")));
		putIcon("block", new javax.swing.ImageIcon(ToolbarIcons.class.getResource("/images/button/status/red.png")));
	}
}
