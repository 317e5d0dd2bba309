/*
 * Maps proxy type names from configuration to integer codes and back; unknown input falls back to
 * a direct connection.
 */
package app.net2;

public class ProxyTypes {

	public final static int TYPE_DIRECT = 0;

	public final static int TYPE_HTTP = 1;

	public final static int TYPE_SOCKS = 2;
	
	public final static int TYPE_CODE_3 = 3;

	public final static int TYPE_CODE_4 = 4;

	public final static int TYPE_CODE_5 = 5;

	public final static int TYPE_CODE_6 = 6;

	public final static int TYPE_FTP = 7;
	
	public final static int TYPE_CODE_8 = 8;

	public final static int MODE_NONE = 0;

	public final static int MODE_1 = 1;

	public final static int MODE_2 = 2;

	public final static int MODE_3 = 3;

	/**
	 * Only codes 0, 1 and 2 get their own name; any other code, including TYPE_FTP, is named
	 * "DIRECT".
	 */
	public static final String toTypeName(int type) {
		if (type == TYPE_DIRECT) {
			return "DIRECT";
		} else if (type == TYPE_HTTP) {
			return "HTTP";
		} else if (type == TYPE_SOCKS) {
			return "SOCKS";
		}

		return "DIRECT";
	}

	/**
	 * Trims, then compares case-insensitively, so " Socks " gives TYPE_SOCKS; null, blank or
	 * unrecognised text gives TYPE_DIRECT rather than an error.
	 */
	public static final int parseType(String type) {
		if (type == null) {
			return TYPE_DIRECT;
		}
		type = type.trim();
		if (type.equals("")) {
			return TYPE_DIRECT;
		}
		if (type.equalsIgnoreCase("http")) {
			return TYPE_HTTP;
		} else if (type.equalsIgnoreCase("ftp")) {
			return TYPE_FTP;
		} else if (type.equalsIgnoreCase("socks")) {
			return TYPE_SOCKS;
		} else if (type.equalsIgnoreCase("direct")) {
			return TYPE_DIRECT;
		}

		return TYPE_DIRECT;
	}
}
