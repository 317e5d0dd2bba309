/*
 * Checked exception RegistryOperator throws when opening a key fails or a native call leaves an
 * error message set.
 */
package com.elviro.common.nativetool.windows;

/**
 * Thrown when a registry operation fails.
 */
public class RegistryException extends Exception {

	public RegistryException() {
	}

	public RegistryException(String s) {
		super(s);
	}

	public RegistryException(String s, Throwable d) {
		super(s, d);
	}

	public RegistryException(Throwable d) {
		super(d);
	}

}
