package com.elviro.common;

import java.awt.Desktop;

/**
 * What platform the program runs on, from the JVM's system properties, and the per-platform
 * switches the code asks for.
 */
public class PlatformUtils {

	public static String getPlatformName() {
		return System.getProperty("os.name", "");
	}

	public static String getOsVersion() {
		return System.getProperty("os.version", "");
	}

	public static String getOsArch() {
		return System.getProperty("os.arch", "");
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version", "");
	}

	/** The local OS name, sent to peers as os.name. */
	public static String getTag() {
		return getPlatformName();
	}

	/** The local OS version, sent to peers as os.version. */
	public static String getRouteTable() {
		return getOsVersion();
	}

	public static boolean isWindows() {
		return getPlatformName().startsWith("Windows");
	}

	public static boolean isLinux() {
		return getPlatformName().startsWith("Linux");
	}

	public static boolean isMac() {
		return getPlatformName().startsWith("Mac OS");
	}

	public static boolean isBsd() {
		return getPlatformName().contains("BSD");
	}

	public static boolean isFreeBSD() {
		return getPlatformName().startsWith("FreeBSD");
	}

	public static boolean isSolaris() {
		return getPlatformName().startsWith("SunOS") || getPlatformName().startsWith("Solaris");
	}

	/** A Unix other than macOS. */
	public static boolean isUnix() {
		return !isWindows() && !isMac();
	}

	public static boolean isWindows9x() {
		String name = getPlatformName();
		return name.equals("Windows 95") || name.equals("Windows 98") || name.equals("Windows Me");
	}

	/** Windows NT 4. */
	public static boolean isWindowsNT() {
		return getPlatformName().equals("Windows NT");
	}

	/** The NT family: every Windows but 95, 98 and Me. */
	public static boolean isWindowsNt() {
		return isWindows() && !isWindows9x();
	}

	public static boolean isWindows2000() {
		return getPlatformName().equals("Windows 2000");
	}

	public static boolean isWindowsXP() {
		return getPlatformName().equals("Windows XP");
	}

	public static boolean isWindowsVista() {
		return getPlatformName().equals("Windows Vista");
	}

	public static boolean isWindows7() {
		return getPlatformName().equals("Windows 7");
	}

	/** Windows without sc.exe: 2000 and older. */
	public static boolean isOldWindows() {
		return isWindows9x() || isWindowsNT() || isWindows2000();
	}

	/** Vista and later. */
	public static boolean isModernWindows() {
		return isWindows() && !isOldWindows() && !isWindowsXP();
	}

	/** Windows without NT services. */
	public static boolean isServiceUnsupported() {
		return isWindows9x();
	}

	public static boolean supportsAppleShare() {
		return isMac();
	}

	public static boolean hasAppleShare(String osName) {
		return osName != null && osName.startsWith("Mac OS");
	}

	public static boolean isBrowserAvailable() {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
	}

	public static boolean isDeviceNameNeeded() {
		return isWindows();
	}

	public static boolean needsBroadcastUp() {
		return isSolaris();
	}

	public static boolean needsLongWait() {
		return false;
	}

	public static boolean requiresEarlyAddress() {
		return false;
	}

	public static boolean handlesControlInline() {
		return false;
	}

	public static boolean isPingOnPeerUpdate() {
		return false;
	}

	public static boolean isSpecialPlatform() {
		return false;
	}
}
