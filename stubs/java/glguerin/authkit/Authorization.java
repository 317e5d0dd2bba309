/*
 * Stand-in for glguerin's AuthKit (macOS authorization services), with the members the code calls.
 */
package glguerin.authkit;

/**
 * Grants privileges and runs programs with them.
 */
public interface Authorization {
	/** Whether the privilege is held now, without asking anyone. */
	boolean isAvailable(Privilege privilege);

	/** Obtains the privilege; throws SecurityException when it cannot be had. */
	void authorize(Privilege privilege, boolean interactionAllowed);

	/** Runs the program and its arguments with the privileges obtained. */
	Process execPrivileged(String[] progArray);
}
