package org.velriren.ee.commons;

import java.util.Base64;

/**
 * Turns bytes into Base64 text and back.
 */
public final class Codec {

	private Codec() {
	}

	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}

	public static byte[] decode(byte[] text) {
		return Base64.getDecoder().decode(text);
	}

	/**
	 * The bytes as hexadecimal text, two digits each.
	 */
	public static String toDisplayString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
