package com.elviro.common;

import java.io.Serializable;

/**
 * The session key a client holds for RemoteService calls (the same text invoke() takes as a
 * String), passed over RMI by value.
 */
public class SessionKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;

	public SessionKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
