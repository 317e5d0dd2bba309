/*
 * Parses text of name=value pairs separated by delimiter characters, either looking up one name
 * (getValue and its typed wrappers, which pass a comma) or building a Properties object
 * (parsePropertyList), and writes Properties back out in comma form. Both parsers split each token
 * at its first '=', trim both sides and skip tokens without '='.
 */
package com.elviro.common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

/**
 * A few methods for parsing string with name/value pairs delimited by
 * the given character. For example, string can have this format:
 * name1=value1,name2=value2 or
 * name1 = value1, name2 = value2 .
 */
public class DelimitedProperties {

	private static Logger LOG = LogConfig.getLogger(DelimitedProperties.class);

	public static String getString(String propertyItems, String keyValue) {
		return getValue(propertyItems, keyValue, ",");
	}

	public static long getLong(String propertyItems, String keyValue) {
		// A missing name makes getValue return null, so parsing throws NumberFormatException;
		// getInt and getByte do the same, and getByte also rejects values outside -128..127.
		return Long.parseLong(getValue(propertyItems, keyValue, ","));
	}

	public static int getInt(String propertyItems, String keyValue) {				
		return Integer.parseInt(getValue(propertyItems, keyValue, ","));		
	}

	public static byte getByte(String propertyItems, String keyValue) {				
		return Byte.parseByte(getValue(propertyItems, keyValue, ","));		
	}

	public static String toPropertyString(Properties p) {
		String result = "";
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {			
			String key = (String) keys.nextElement();
			// Every pair gets a trailing comma, so {a=1} becomes "a=1,"; parsePropertyList skips
			// the empty piece after it. A non-String key fails the cast.
			result += key + "=" + p.getProperty(key) + ",";
		}
		return result;
	}

	public static Properties parseProperties(String propertyList) {
		return parsePropertyList(propertyList, ",");
	}

	public static Properties parsePropertyList(String propertyList, String delimiter) {
		Properties properties = new Properties();
		try {
			if (propertyList == null) return properties;
			// Each character of delimiter separates, and runs of separators give no empty tokens,
			// so "a=1,,b=2" yields two pairs.
			StringTokenizer st = new StringTokenizer(propertyList, delimiter);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int index = token.indexOf("=");
				if (index < 0) continue;
				String key = token.substring(0, index).trim();
				String value = token.substring(index+1).trim();
				// A later duplicate name replaces the earlier value, and "a=b=c" stores key a with
				// value "b=c".
				properties.put(key, value);
			}
		} catch (Throwable e) {			
			LOG.error(e, e);
		}
		return properties;
	}	

	public static String getValue(String propertyList, String keyValue, String delimiter) {		
		if (propertyList == null || keyValue == null) return null;
		StringTokenizer st = new StringTokenizer(propertyList, delimiter);
		while (st.hasMoreTokens()) {			
			String token = st.nextToken();
			int index = token.indexOf("=");
			if (index < 0) continue;
			String name = token.substring(0, index).trim();
			// The first match wins here, while parsePropertyList keeps the last.
			if (name.equals(keyValue)) {
				return token.substring(index+1).trim();
			}
		}
		return null;		
	}
	
	public static void runExamples(String[] argv) {	
		// example of a string with property list delimited by ','
		String propertyList = "kk=3,\ntest=1";
		// Tokens are "kk=3" and "\ntest=1"; trimming makes the second name "test", so only the
		// "test" lookup prints 1.
		System.out.println(getValue(propertyList, "testq", ","));
		System.out.println(getValue(propertyList, "test", ","));
		System.out.println(getValue(propertyList, "est", ","));
		System.out.println(getValue(propertyList, "tes", ","));
	}
}
