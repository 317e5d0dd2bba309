/*
 * Adds typed getters to Properties. Each getter reads through getProperty, so defaults passed to
 * the constructor are also searched, and each falls back to a caller-supplied default when the key
 * is missing.
 */
package com.elviro.common;

import java.util.Properties;

public class ExtendedProperties extends Properties {
	public ExtendedProperties() {
		super();
	}

	public ExtendedProperties(Properties defaults) {
		super(defaults);
	}

	public int getInt(String key, int def) throws NumberFormatException {
		try {
			String val = getProperty(key);
			// A missing key and an empty value both give def; any other value that is not an
			// integer throws NumberFormatException to the caller.
			if (val == null) {
				return def;
			} else if (val.equals("")) {
				return def;
			}
			return (Integer.parseInt(val));
		} catch (NumberFormatException nfe) {
			throw nfe;
		}
	} // getInt

	public boolean getBoolean(String key, String def) {
		String val = getProperty(key);
		if (val == null) {
			val = def;
		}
		// Only "true", in any letter case, counts as true, so a stored "yes" gives false. The
		// default string is used only when the key is missing.
		if (val.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	} // getBoolean

	public boolean getBooleanDefault(String key, boolean def) {
		String val = getProperty(key);
		if (val == null) {
			return def;
		}
		if (val.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	} // getBooleanDefault
} // ExtendedProperties
