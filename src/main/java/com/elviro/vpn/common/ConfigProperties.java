/*
 * Keeps one Properties set, loaded from config_client.properties in client mode or
 * config_server.properties otherwise, and saves it through its PropertyStore after every change.
 * The file is chosen by ClientState.isClientMode when this class is first loaded, so the mode must
 * be set before first use, or reload called afterwards. Typed getters parse strings against
 * defaults, and encrypted values are kept with an ENC: prefix.
 */
package com.elviro.vpn.common;

import app.crypto.PbeCipher;
import app.logging.LogConfig;
import app.settings2.PropertyStore;
import com.elviro.common.PlatformUtils;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Properties loading and storing
 */

public class ConfigProperties {
	private static Logger log = LogConfig.getLogger(ConfigProperties.class);
	private static PropertyStore store = null;
	private static Properties properties = null;

	static {
		load();
	}

	public static void load() {
		if (ClientState.getInstance().isClientMode()) {
			store = PropertyStore.getInstance("config_client.properties");
		} else {
			store = PropertyStore.getInstance("config_server.properties");
		}
		properties = store.loadProperties();
	}

	public static void reload() {
		// Clears PropertyStore's cached instances before loading, so getInstance is asked again;
		// this is how a changed mode takes effect.
		PropertyStore.clearInstances();
		load();
	}

	public synchronized static void setString(String key, String value) {
		// Each setter saves at once, so every call costs a write through the store.
		properties.setProperty(key, value);
		store.save();
	}

	public synchronized static void setBoolean(String key, boolean value) {
		properties.setProperty(key, value ? "true" : "false");
		store.save();
	}

	public synchronized static void removeKey(String key) {
		properties.remove(key);
		store.save();
	}

	public synchronized static String getString(String key) {
		return properties.getProperty(key);
	}

	public synchronized static String getStringOrDefault(String key,
			String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public synchronized static String getEncryptedString(String key,
			String defaultValue) {
		String clearText = getStringOrDefault(key, defaultValue);
		if (clearText == null) {
			return null;
		}
		// Example: ENC:xyz loses its four-character prefix and xyz is decrypted; a plain value is
		// returned as is but rewritten encrypted, so the next read takes the first branch.
		if (clearText != null && clearText.startsWith("ENC:")) {
			clearText = clearText.substring(4);
			clearText = PbeCipher.getInstance().decrypt(clearText);
		} else {
			// Plain value found: store it encrypted from now on
			setString(key, "ENC:"
					+ PbeCipher.getInstance().encrypt(clearText));
		}
		return clearText;
	}

	public synchronized static void setEncryptedString(String key, String value) {
		setString(key, "ENC:" + PbeCipher.getInstance().encrypt(value));
	}

	public static Properties getProperties() {
		return properties;
	}

	public static int getInt(String key, int defaultValue) {
		try {
			// A non-numeric value such as 12x is logged and replaced by defaultValue.
			return Integer.parseInt(getStringOrDefault(key, "" + defaultValue));
		} catch (NumberFormatException nfe) {
			log.error(nfe, nfe);
			return defaultValue;
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getStringOrDefault(key, defaultValue ? "true" : "false");
		// Only true, in any letter case and with surrounding spaces trimmed, gives true; values
		// like yes or 1 give false.
		if (value.trim().equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	public static boolean initTapProvider() {
		ConfigProperties.getStringOrDefault("tapProvider", "vpn-x");
		// The result depends only on the platform: true on Windows, false elsewhere.
		if (PlatformUtils.isWindows()) {
			return true;
		}
		return false;
	}
}
