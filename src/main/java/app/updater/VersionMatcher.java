package app.updater;

import app.update.UpdateEntry;

import com.elviro.update.type.Version;

/**
 * Tells whether a manifest entry upgrades from the given installed version: the same test
 * UpdateInfo.verifyVersion applies to a package's from-version.
 */
public class VersionMatcher {
	public static boolean matches(UpdateEntry entry, String currentVersion) {
		if (entry.fromVersion == null || currentVersion == null)
			return false;
		Version from = new Version(entry.fromVersion);
		Version current = new Version(currentVersion);
		return from.equals(current) || from.equalsWithAsterisk(current);
	}
}
