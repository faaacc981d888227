package org.velriren.ee.agent.core.health.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small string helpers of the health reports, without regular expressions.
 */
public final class StringUtils2 {

	private StringUtils2() {
	}

	/**
	 * Splits on every occurrence of separator, keeping empty parts: "1||2" gives "1", "" and "2".
	 */
	public static String[] split(String value, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = value.indexOf(separator, start)) != -1) {
			parts.add(value.substring(start, index));
			start = index + 1;
		}
		parts.add(value.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Replaces each <code>${key}</code> with the value of key in values. Placeholders whose key is
	 * missing or null, and an unclosed "${", are left as written.
	 */
	public static String replacePlaceholders(String value, Map<String, String> values) {
		if (value == null || value.indexOf("${") == -1) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		int start = 0;
		int open;
		while ((open = value.indexOf("${", start)) != -1) {
			int close = value.indexOf('}', open + 2);
			if (close == -1) {
				break;
			}
			String replacement = values.get(value.substring(open + 2, close));
			sb.append(value, start, open);
			sb.append(replacement != null ? replacement : value.substring(open, close + 1));
			start = close + 1;
		}
		sb.append(value, start, value.length());
		return sb.toString();
	}

	/**
	 * Every oldChar becomes newChar; null stays null.
	 */
	public static String replaceChar(String value, char oldChar, char newChar) {
		return value == null ? null : value.replace(oldChar, newChar);
	}
}
