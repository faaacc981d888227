package org.velriren.ee.agent.core.util;

/**
 * Detects a byte pattern within a byte array.
 */
public class PatternMatcher {
	private final byte[] pattern;

	public PatternMatcher(byte[] pattern) {
		this.pattern = pattern;
	}

	/**
	 * Replacement for {@link String#contains(CharSequence)} which avoids creating a string.
	 */
	public boolean containsPattern(byte[] input) {
		// pattern must hold at least one byte whenever input is non-empty.
		int pointer = 0;
		long limit = input.length;

		// Example: input "aab", pattern "ab". "a" matches, then "a" fails and the scan restarts at
		// index 1, where "ab" matches.
		for (int i = 0; i < limit; i++) {
			if (input[i] == pattern[pointer]) {
				pointer++;
				// if we've matched the pattern in it's entirety
				if (pointer == pattern.length) {
					return true;
				}
			}
			else {
				// restart matching one byte after where this partial match began
				i -= pointer;
				pointer = 0;
			}
		}
		return false;
	}
}
