/*
 * Encodes a string so that it can be marked and restored. encode returns null and single-byte
 * strings unchanged and otherwise returns a fixed prefix plus Base64 of the UTF-8 bytes. decode
 * reverses this only for input carrying that prefix. Failures are logged and return fixed error
 * text.
 */
package app.i18n;

import app.crypto.Base64Codec;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class Utf8Codec {
	private static Logger log = LogConfig.getLogger(Utf8Codec.class);

	private final static String UTF8_PREFIX = "$_UTF8:";

	/**
	 * Compares the byte count in the platform default charset with the char count; "abc" gives 3
	 * and 3, so it counts as single-byte.
	 */
	public static boolean isSingleByte(String utfStr) {
		/* 如果长度相同, 就是单字节 */
		if (utfStr.getBytes().length == utfStr.length())
			return true;
		else
			return false;
	}

	public static String encode(String utfStr) {
		try {
			if (utfStr == null || isSingleByte(utfStr))
				return utfStr;
			return UTF8_PREFIX
					+ Base64Codec.getInstance().encodeBytes(utfStr.getBytes("UTF8"));
		} catch (Exception e) {
			log.error(e, e);
		}
		return "encode error!";
	}

	public static String decode(String utfStr) {
		try {
			if (utfStr == null || !utfStr.startsWith(UTF8_PREFIX))
				return utfStr;
			return new String(Base64Codec.getInstance().decodeBytes(
					utfStr.substring(UTF8_PREFIX.length())), "UTF8");
		} catch (Exception e) {
			log.error(e, e);
		}
		return "decode error!";
	}
}
