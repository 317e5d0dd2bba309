/*
 * Stand-in for glguerin's AuthKit macOS implementation. The admin privilege is held exactly when
 * the process runs as root (uid 0); nothing else can grant it here.
 */
package glguerin.authkit.imp.macosx;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;

import java.io.IOException;
import java.io.UncheckedIOException;

public class MacOSXAuthorization implements Authorization {

	public boolean isAvailable(Privilege privilege) {
		return new com.sun.security.auth.module.UnixSystem().getUid() == 0;
	}

	public void authorize(Privilege privilege, boolean interactionAllowed) {
		if (!isAvailable(privilege)) {
			throw new SecurityException("Not running as root: " + privilege.getName());
		}
	}

	public Process execPrivileged(String[] progArray) {
		try {
			return Runtime.getRuntime().exec(progArray);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
