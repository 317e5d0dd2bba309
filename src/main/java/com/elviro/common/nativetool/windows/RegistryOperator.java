package com.elviro.common.nativetool.windows;

import app.logging.LogConfig;

import com.elviro.common.PlatformUtils;

import org.apache.log4j.Logger;

/**
 * JNI access to Windows Registry. This must be used for very basic
 * (dumb) operations only.
 */
public class RegistryOperator {

	private static Logger LOG = LogConfig.getLogger(RegistryOperator.class);

	public static final String KEYS[] = {"HKEY_LOCAL_MACHINE"
	, "HKEY_CURRENT_USER"
	, "HKEY_CLASSES_ROOT"
	, "HKEY_USERS"
	, "HKEY_CURRENT_CONFIG"
	, "HKEY_DYN_DATA"
	};

	/**
	 * DLL used for this class.
	 */
	private static String libraryName = "vpnxcore";

	/**
	 * Initialize this class with the DLL it will use.
	 *
	 * @param libName .
	 */
	public static void init(String libName) {	
		// The name is stored on every platform. Windows loads the library from java.library.path;
		// Linux loads it from the working directory, where its natives keep keys in a plain file.
		libraryName = libName;
		if (PlatformUtils.isWindows()) {
			try {
				System.loadLibrary(libraryName);
			} catch (Exception e) {
				LOG.error("Can't find " + libraryName + ".dll", e);
			} catch (UnsatisfiedLinkError e) {
				LOG.error("Can't find " + libraryName + ".dll", e);
			}
		} else if (PlatformUtils.isLinux()) {
			System.load(System.getProperty("user.dir") + "/lib" + libraryName + ".so");
		}
	}

	/**
	 * Handle passed to every native call. It is set to null by close, and it belongs to this
	 * instance only.
	 */
	public byte[] buff = new byte[128];

	/**
	 * Last error message.
	 */
	public String msg;

	private native boolean open(byte b[] , String propertiespath, boolean createIfNoKey);

	/**
	 * Initialize this reg instance  accessing the
	 * specified path.
	 *
	 * @param path - base_grp/sub_grp/sub_grp: eg.
	 *                          HKEY_LOCAL_MACHINE\Software\Microsoft\Windows\CurrentVersion
	 * @param createIfNoKey - create the key is it doesn't exist.
	 * @throws RegistryException - exception occurred.
	 */
	public RegistryOperator(String path, boolean createIfNoKey) throws RegistryException {
		// Every construction calls init again with the current library name.
		init(libraryName);
		clearMessage();
		// A failed open throws with whatever message the call left. A successful open still throws
		// if a message was set.
		if (!open(buff, path, createIfNoKey)) {
			String detail = msg==null? "" : msg;
			throw new RegistryException("Cannot open folder '" + path + "' "+detail);
		}
		throwIfError();
	}

	private void clearMessage() {
		msg = null;
	}

	private void throwIfError() throws RegistryException {
		if (msg != null) {
			throw new RegistryException(msg);
		}
	}


	private native void closeReg(byte b[]);

	/**
	 * Releases native resources.
	 */
	public void close() {
		// Clearing the handle makes repeated close calls, and close from finalize, do nothing.
		if (buff != null) {
			closeReg(buff);
			buff = null;
		}

	}

	/**
	 * Releases the handle when close was not called explicitly.
	 */
	protected void finalize() {
		close();
	}

	public native String loadS(byte b[], String key, String defaultValue);

	/**
	 * Retrieve value of the given registry key.
	 * @param key- key.
	 * @param defaultValue - default vaue.
	 * @return String- returns the given registry key.
	 * @throws RegistryException - registry exception occurred.
	 */
	public String load(String key, String defaultValue) throws RegistryException {
		clearMessage();
		String s = loadS(buff, key, defaultValue);
		throwIfError();
		return s;
	}

	public native int loadI(byte b[], String key, int defaultValue);

	/**
	 * Retrieve integer value of the given registry key.
	 * @param key - key.
	 * @param defaultValue - default calue.
	 * @return int- integer value of the given registry key.
	 * @throws RegistryException - registry exception occurred.
	 */
	public int load(String key, int defaultValue) throws RegistryException {
		clearMessage();
		int value = loadI(buff, key, defaultValue);
		throwIfError();
		return value;
	}

	/**
	 * Here b is the handle and buff receives the data; the two buffers must not be confused.
	 */
	public native int loadB(byte b[], String key, byte buff[]);

	/**
	 * Retrieve binary value of the given registry key into the given buffer.
	 * @param key- key.
	 * @param buff - buffer.
	 * @return int - result of the native call.
	 * @throws RegistryException - registry exception occurred.
	 */
	public int loadBinary(String key, byte buff[]) throws RegistryException {
		clearMessage();
		// The parameter buff shadows the field, so the handle has to be read through this.buff.
		int value = loadB(this.buff, key, buff);
		throwIfError();
		return value;
	}

	public native void save(byte b[], String key, String val);

	/**
	 * Save the given value into the registry.
	 * @param key - key.
	 * @param val -val.
	 * @throws RegistryException - registry exception occurred.
	 */
	public void save(String key, String val) throws RegistryException {
		clearMessage();
		save(buff, key, val);
		throwIfError();
	}

	public native void saveI(byte b[], String key, int val);

	/**
	 * Save the given value into the registry.
	 * @param key - key.
	 * @param val - value.
	 * @throws RegistryException - registry exception occurred.
	 */
	public void save(String key, int val) throws RegistryException {
		clearMessage();
		saveI(buff, key, val);
		throwIfError();
	}

	/**
	 * len is passed through, so it counts how many bytes of buff are saved.
	 */
	public native void saveB(byte b[], String key, byte buff[], int len);

	/**
	 * Save the given value into the registry.
	 * @param key - key.
	 * @param buff - buffer.
	 * @param len - lenght.
	 * @throws RegistryException - registry exception occurred.
	 */
	public void  saveBinary(String key, byte buff[], int len) throws RegistryException {
		clearMessage();
		// this.buff is the handle and buff holds the bytes to save.
		saveB(this.buff, key, buff, len);
		throwIfError();
	}

	public native void erase(byte b[], String key);

	/**
	 * Erase the given key from the registry.
	 * @param key - key.
	 * @throws RegistryException - registry exception occurred.
	 */
	public void  erase(String key) throws RegistryException {
		clearMessage();
		erase(buff, key);
		throwIfError();
	}

	/**
	 * Erase key from the registry, ignoring fault.
	 *
	 * @param key - key.
	 */
	public void eraseWithoutException(String key) {
		// Failures are logged only, which lets callers erase keys that may not exist.
		try {
			erase(key);
		} catch (RegistryException ex) {
			LOG.error(ex);
		}
	}

	public native int enumKey(byte b[], int index, String ss[]);

	/**
	 * Return the name of the key by the given index, or
	 * return null if index is out of bounds. Index is
	 * 0-based.
	 *
	 * @param index - index.
	 * @return RegistryEntry- name entry.
	 * @throws RegistryException - registry exception occurred.
	 */
	public RegistryEntry enumKeys(int index) throws RegistryException {
		clearMessage();
		// One-element array that the native call fills with the entry name.
		String s[] = new String[1];
		int valueType = enumKey(buff, index, s);
		throwIfError();
		// A type of zero or less marks the end of the enumeration, so a returned entry always has
		// a positive type.
		if (valueType <= 0) {
			return null;
		}
		return new RegistryEntry(s[0], valueType);
	}

	public native String enumSection(byte b[], int index);

	/**
	 * Return the name of the section by the given index, or
	 * return null if index is out of bounds. Index is
	 * 0-based.
	 *
	 * @param index - index.
	 * @return String- name of the section.
	 * @throws RegistryException - registry exception occurred.
	 */
	public String enumSections(int index) throws RegistryException {
		clearMessage();
		String s = enumSection(buff, index);
		throwIfError();
		return s;
	}

	/**
	 * Test native registry methods.
	 *
	 * @param argv - arguments.
	 * @throws Exception - exception occured.
	 */
	public static void main(String argv[]) throws Exception {
		RegistryOperator pm = new RegistryOperator("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run", true);

		int i = 0;
		RegistryEntry entry;

		// Indexes are tried from 0 upward until enumKeys returns null.
		while ((entry = pm.enumKeys(i)) != null) {
			System.out.println("[" + i + "] name=" + entry.getName()
					+ " t=" + entry.getType());
			i++;
		}

		i = 0;
		String section;
		// Sections are walked the same way, ending when enumSections returns null.
		while ((section = pm.enumSections(i)) != null) {
			System.out.println("[" + i + "] name=" + section);
			i++;
		}

		String value = pm.load("vpnx", "1");
		System.out.println(value);

		pm.close();
	}
}
