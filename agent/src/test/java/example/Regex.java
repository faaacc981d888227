package example;

import java.util.regex.Pattern;

/** Application code matching input against a pattern that backtracks catastrophically on a long input without a match. */
public class Regex {

	private static final Pattern NESTED = Pattern.compile("(.*a){12}");

	public static boolean matches(String input) {
		return NESTED.matcher(input).matches();
	}
}
