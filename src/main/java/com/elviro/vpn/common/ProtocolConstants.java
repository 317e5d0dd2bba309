/*
 * Holds shared constants: numeric mode and type codes, a six-byte MAC value, and string keys for
 * values such as virtual addresses, peer lookup, login details, handshake data, NAT details and
 * message contents. Each key is a plain literal, so any code that reads or writes the same value
 * must use the same constant.
 */
package com.elviro.vpn.common;

public class ProtocolConstants {
	/**
	 * Client is 0 here, while ClientState.isClientMode tests its own mode field for 1; the two
	 * codes are separate.
	 */
	public static final int MODE_CLIENT = 0;
	public static final int MODE_SERVER = 1;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;

	public static final byte[] MULTICAST_MAC = new byte[] { 0, 0, 0, 0, 0, 1 };
	public static final String VIRTUAL_IP = "virtualip";
	public static final String VDNS_IP = "vdnsip";
	public static final String VIRTUAL_GATEWAY = "virtualgateway";
	public static final String VIRTUAL_METRIC = "virtualmetric";

	public static final String VIRTUAL_NETMASK = "virtualnetmask";

	public static final String CLIENT_ROUTE_LIST = "clientroutelist";
	public static final String SRC_VMAC = "srcvmac";
	public static final String SRC_VIRTUAL_IP = "srcvirtualip";

	public static final String QUERY_VMAC = "queryvmac";
	public static final String ALL_PEERS = "allpeers";

	/**
	 * Unlike most keys, these two use camel case, so lookups must match the exact case.
	 */
	public static final String REMOTE_HOST = "remoteHost";
	public static final String REMOTE_PORT = "remotePort";
	public static final String PUBLIC_HOST = "publichost";
	public static final String PUBLIC_PORT = "publicport";

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String FULL_NAME = "fullname";
	public static final String EMAIL = "email";
	public static final String LOGIN_CODE = "logincode";
	public static final String LOGIN_REASON = "loginreason";

	public static final String HANDSHAKE_DATA = "handshakedata";
	public static final String HANDSHAKE_ADDRESS = "handshakeaddress";
	public static final String HANDSHAKE_PORT = "handshakeport";
	public static final String TARGET_VMAC = "targetvmac";

	public static final String TARGET_USERS = "targetusers";
	public static final String PRIVATE_IPS = "privateips";
	public static final String PRIVATE_PORT = "privateport";
	public static final String NAT_TYPE = "nattype";

	public static final String VERSION = "version";
	/**
	 * These two literals match the names of standard Java system properties, so
	 * System.getProperty(OS_NAME) works directly.
	 */
	public static final String OS_VERSION = "os.version";
	public static final String OS_NAME = "os.name";
	public static final String PROTOCOL = "protocol";
	public static final String BRIDGE_IP = "bridgeip";
	public static final String MODE = "mode";
	public static final String CHAT_MESSAGE = "chatmessage";
	public static final String HEARTBEAT = "heartbeat";
	public static final String RETURN_CODE = "returncode";

	/**
	 * The IPv4 wildcard address.
	 */
	public static final String ANY_ADDRESS = "0.0.0.0";
}
