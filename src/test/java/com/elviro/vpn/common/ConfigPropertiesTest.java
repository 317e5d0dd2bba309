/*
 * Checks that ConfigProperties writes values set as encrypted to the client's properties file with
 * an ENC: prefix and still returns the plain text. stored reads a key straight from
 * config_client.properties in user.dir, past ConfigProperties, so the tests see what is on disk.
 */
package com.elviro.vpn.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Runs in Surefire's working directory (target/test-work), where the client's config file lands.
 */
public class ConfigPropertiesTest {

	private static String stored(String key) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "config_client.properties"));
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p.getProperty(key);
	}

	@Test
	public void encryptedValueRoundTripsAndIsStoredEncrypted() throws Exception {
		// The comma in the value checks that it comes back whole as one value.
		ConfigProperties.setEncryptedString("proxyPassword", "s3cret, with comma");
		String raw = stored("proxyPassword");
		assertTrue(raw.startsWith("ENC:"));
		assertFalse(raw.contains("s3cret"));
		// Reloading before the read makes the value come back through the stored file.
		ConfigProperties.reload();
		assertEquals("s3cret, with comma", ConfigProperties.getEncryptedString("proxyPassword", null));
	}

	@Test
	public void plainValueIsReturnedAndWrittenBackEncrypted() throws Exception {
		ConfigProperties.setString("password", "plain");
		// A value stored in plain text is still returned, and reading it rewrites it on disk with
		// the ENC: prefix, as the next line checks.
		assertEquals("plain", ConfigProperties.getEncryptedString("password", null));
		assertTrue(stored("password").startsWith("ENC:"));
		assertEquals("plain", ConfigProperties.getEncryptedString("password", null));
	}
}
