package com.elviro.common;

public interface ServerConstants {
	public static final boolean DEBUG = false;
	// Package name containing all the servers.
	public static final String SERVER_PACKAGE = "com.elviro.server" + ".";

	// The name of the administrative tool.
	public static final String ADMIN_NAME = "admin";
	public static final String ADMIN_SERVER_NAME = "AdminServer";

	/**
	 * SERVER_PACKAGE ends with a dot, giving com.elviro.server.proxy.Stateful here.
	 */
	public static final String STATEFUL_PROXY_CLASS = SERVER_PACKAGE + "proxy.Stateful";
	public static final String STATELESS_PROXY_CLASS = SERVER_PACKAGE + "proxy.Stateless";
}
