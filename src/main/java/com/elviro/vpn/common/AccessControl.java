package com.elviro.vpn.common;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;

import com.elviro.vpn.common.type.PeerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Security control
 * 
 */
public class AccessControl {
	private static Logger logger = LogConfig.getLogger(AccessControl.class);
	public static final int MODE_BLACKLIST = 0;
	public static final int MODE_WHITELIST = 1;
	private int mode = MODE_WHITELIST;
	private List<String> accessList = Collections
			.synchronizedList(new ArrayList<String>());

	private static AccessControl instance = null;

	/**
	 * Get the singleton instance
	 * 
	 * @return the access control instance
	 */
	public static AccessControl getInstance() {
		if (instance == null) {
			instance = new AccessControl();
		}
		return instance;
	}

	private AccessControl() {
		loadSettings();
	}

	/**
	 * Add an entry to the list
	 * 
	 * @param value
	 */
	public synchronized void addEntry(String value) {
		if (value.trim().equalsIgnoreCase("server")) {
			return ;
		}
		if (!accessList.contains(value)) {
			accessList.add(value);			
		}
	}

	/**
	 * Is the username in list?
	 * 
	 * @param username
	 * @return
	 */
	public synchronized boolean contains(String username) {
		return accessList.contains(username);
	}

	/**
	 * remove an entry
	 * 
	 * @param value
	 */
	public synchronized void removeEntry(String value) {
		accessList.remove(value);
	}

	/**
	 * Load settings from configure file
	 */
	public synchronized void loadSettings() {
		setModeByName(ConfigProperties.getStringOrDefault("accessControlMode",
				"WHITELIST"));
		String para = ConfigProperties.getStringOrDefault("accessControlList",
				"-");
		if (para.equals("-")) {
			logger.error(LocalizedMessages.getBundleString("vpn",
					"loadAccessControlError"));
			para = "";
			ConfigProperties.setString("accessControlList", para);
		}

		loadList(para);
	}

	/**
	 * Save current setting
	 */
	public synchronized void saveSettings() {
		ConfigProperties
				.setString("accessControlMode", getInstance().getModeName());
		ConfigProperties
				.setString("accessControlList", getInstance().getListString());
	}

	/**
	 * Set the client list from string
	 * 
	 * @param str
	 *            Client list string separated by ,
	 */
	public void loadList(String str) {
		if (str == null) {
			return;
		}
		accessList.clear();
		String[] values = str.split(",");
		for (int i = 0; i < values.length; i++) {
			if (!values[i].trim().equals("")) {
                                accessList.add(values[i].trim());
			}
		}
		applyToPeers();
	}

	/**
	 * Apply the access control setting to all current peers
	 */
	public void applyToPeers() {
		PeerInfo[] peers = PeerInfo.getPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo info = peers[i];
			if ((info != null) && !info.isRemoved() && info.isClient()) {
				if (mode == MODE_BLACKLIST) {
					// all are approved
					info.setSecure(false);
				} else {
					// none are approved
					info.setSecure(true);
				}
				if (isAllowed(info.getDisplayName())) {
					if (info.isClient()) {
						info.setSecure(true);
					} else {
						info.setSecure(false);
					}
				} else {
					info.setSecure(false);
				}
			}

		}
	}

	/**
	 * Check the user name against the list for the current mode
	 * 
	 * @param username
	 * @return
	 */
	public boolean isAllowed(String username) {
		int len = accessList.size();
		for (int i = 0; i < len; i++) {
			String allowed = accessList.get(i);
			if (username.equals(allowed.trim())) {
				if (mode == MODE_BLACKLIST) {
					return true;
				} else {
					return false;
				}
			}
		}
		if (mode == MODE_BLACKLIST) {
			return false;
		} else {
			return true;
		}
	}

	public int getMode() {
		return mode;
	}

	public String getModeName() {
		if (mode == MODE_BLACKLIST) {
			return "BLACKLIST";
		} else {
			return "WHITELIST";
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setModeByName(String modeName) {
		if (modeName.equalsIgnoreCase("BLACKLIST")) {
			setMode(MODE_BLACKLIST);
		} else if (modeName.equalsIgnoreCase("WHITELIST")) {
			setMode(MODE_WHITELIST);
		}
	}

	/**
	 * @return the list of entries
	 */
	public List getEntries() {
		return accessList;
	}

	/**
	 * Get a comma separated string of the entries
	 * 
	 * @return
	 */
	public synchronized String getListString() {
		String nl = "";
		int len = accessList.size();
		for (int i = 0; i < len; i++) {
			nl += (accessList.get(i) + ",");
		}
		return nl;
	}

}
