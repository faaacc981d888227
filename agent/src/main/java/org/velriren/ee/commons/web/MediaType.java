package org.velriren.ee.commons.web;

import java.nio.charset.Charset;

/**
 * A Content-Type value: its type, subtype and charset.
 */
public class MediaType {

	private final String type;

	private final String subtype;

	private final Charset charSet;

	private MediaType(String type, String subtype, Charset charSet) {
		this.type = type;
		this.subtype = subtype;
		this.charSet = charSet;
	}

	/**
	 * Reads a value such as "application/json; charset=UTF-8". Throws IllegalArgumentException
	 * when the value has no type and subtype.
	 */
	public static MediaType valueOf(String value) {
		String[] parts = value.split(";");
		String full = parts[0].trim().toLowerCase();
		int slash = full.indexOf('/');
		if (slash <= 0 || slash == full.length() - 1) {
			throw new IllegalArgumentException("Invalid media type: " + value);
		}
		Charset charSet = null;
		for (int i = 1; i < parts.length; i++) {
			String parameter = parts[i].trim();
			if (parameter.toLowerCase().startsWith("charset=")) {
				try {
					charSet = Charset.forName(parameter.substring("charset=".length()).replace("\"", "").trim());
				} catch (IllegalArgumentException e) {
					// an unknown charset is left out
				}
			}
		}
		return new MediaType(full.substring(0, slash), full.substring(slash + 1), charSet);
	}

	/**
	 * Like valueOf, but null for a missing or invalid value.
	 */
	public static MediaType parseMediaType(String value) {
		if (value == null) {
			return null;
		}
		try {
			return valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public boolean isJSON() {
		return subtype.equals("json") || subtype.endsWith("+json");
	}

	public boolean isForm() {
		return type.equals("application") && subtype.equals("x-www-form-urlencoded");
	}

	public boolean isTextPlain() {
		return type.equals("text") && subtype.equals("plain");
	}

	public Charset getCharSet() {
		return charSet;
	}
}
