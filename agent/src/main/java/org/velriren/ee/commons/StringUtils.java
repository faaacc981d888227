package org.velriren.ee.commons;

import java.util.Arrays;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean hasLength(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean hasMinLength(String s, int length) {
		return s != null && s.length() >= length;
	}

	public static boolean hasText(CharSequence s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (!Character.isWhitespace(s.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean containsIgnoreCase(String s, String search) {
		return s != null && search != null && s.toLowerCase().contains(search.toLowerCase());
	}

	public static boolean endsWithAny(String[] suffixes, String s) {
		for (String suffix : suffixes) {
			if (s.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	public static boolean existPrefixWithinArray(String[] prefixes, String s) {
		for (String prefix : prefixes) {
			if (s.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public static boolean inList(String[] list, String s) {
		for (String item : list) {
			if (item.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public static String[] sort(String... values) {
		String[] sorted = values.clone();
		Arrays.sort(sorted);
		return sorted;
	}

	public static String[] append(String[] first, String[] second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/**
	 * Luhn check over the digits of the value; spaces and dashes between them are skipped.
	 */
	public static boolean isCreditCardNumber(String value) {
		int sum = 0;
		int digits = 0;
		for (int i = value.length() - 1; i >= 0; i--) {
			char c = value.charAt(i);
			if (c == ' ' || c == '-') {
				continue;
			}
			if (c < '0' || c > '9') {
				return false;
			}
			int digit = c - '0';
			if (digits++ % 2 == 1) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
		}
		return digits >= 13 && digits <= 19 && sum % 10 == 0;
	}

	/**
	 * Keeps the last visible characters and puts the filler in place of the others.
	 */
	public static String obfuscate(String value, int visible, char filler) {
		StringBuilder sb = new StringBuilder(value.length());
		int hidden = Math.max(0, value.length() - visible);
		for (int i = 0; i < hidden; i++) {
			sb.append(filler);
		}
		return sb.append(value, hidden, value.length()).toString();
	}

	public static String replaceBreakLines(String value, String replacement) {
		return value.replace("\r\n", replacement).replace("\n", replacement).replace("\r", replacement);
	}

	public static String snippet(String value, int length) {
		return value == null || value.length() <= length ? value : value.substring(0, length) + "...";
	}

}
