/*
 * Re-scores a blacklist target after decoding it in turn with the inherited URL decoder, HTML
 * entity decoding, numeric character references and backslash escapes. It returns as soon as a
 * score exceeds the blocking threshold, and otherwise returns the highest score seen. A
 * one-element array carries the decoded text from one decodeAndCheck call to the next, so each
 * decoder works on the output of the one before it. The entity decoders run only while the text
 * contains '&', and the escape decoder runs only when the best result so far holds one specific
 * rule description.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer.ScoredMatches;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer.UrlDecoder;
import org.velriren.ee.commons.app.model.AbstractRuleChecker.Matcher;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.Match;

public class EncodingRuleChecker extends InstrumentationClassFilter {

	/**
	 * Fixed result with score 4 that preferSingle returns when the decoded text is exactly "<" and
	 * the current score ranks below it.
	 */
	static ScoredMatches SINGLE = new ScoredMatches(4d, Arrays.asList(new Match(
			"Single decoded tag", 4d)));

	/**
	 * Appended to the list returned by buildBlackListMatchers.
	 */
	OpenCloseTagMatcher openCloseMatcher = new OpenCloseTagMatcher(); 
	
	/**
	 * General purpose decoding of HTML escaped chars
	 * 
	 */
	static final UrlDecoder HTML_DECODER = new UrlDecoder() {

		org.velriren.ee.commons.web.encoding.HtmlCodec codec = new org.velriren.ee.commons.web.encoding.HtmlCodec();

		public String decode(String e) {
			return codec.decode(e);
			

		}
	};

	/**
	 * Decodes Ascii escaped chars
	 * 
	 */
	static final UrlDecoder HTML_ASCII_DECODER = new UrlDecoder() {

		RadixCharDecoder DECODE_INT = new RadixCharDecoder(
				RadixCharDecoder.DECIMAL);
		RadixCharDecoder DECODE_HEX = new RadixCharDecoder(
				RadixCharDecoder.HEX);

		// Matches 2 to 7 decimal digits, with optional ';' after '&' and at the end. "&#60;"
		// becomes '<'.
		Pattern NUMBERS = Pattern.compile("&;?#(\\d{2,7});?");
		// Only lowercase hex letters fall in this class. "&#x3c;" becomes '<'.
		Pattern HEX_NUMBERS = Pattern.compile("&;?#x([\\da-f]{2,7});?");

		// After the decimal pass, text with no '&' left cannot hold a hex reference, so the hex
		// pass is skipped.
		public String decode(String e) {

			// Decode single numbers
			String result = decodeMatches(e, NUMBERS, DECODE_INT);
			if (!result.contains("&")) {
				return result;
			}

			// Decode HEX numbers
			result = decodeMatches(result, HEX_NUMBERS, DECODE_HEX);

			return result;
		}
	};

	/**
	 * Decodes the hex and unicode escapes used by IE.
	 * 
	 */
	static final UrlDecoder OCTAL_DECODER = new UrlDecoder() {

		Pattern HEX_NUMBERS = Pattern.compile("\\\\x([\\da-f]{2})");
		Pattern UNICODE_NUMBERS = Pattern
				.compile("\\\\u([\\da-f]{4})");

		RadixCharDecoder DECODE_HEX = new RadixCharDecoder(
				RadixCharDecoder.HEX);

		// Hex escapes are decoded before unicode escapes, and both are parsed in base 16.
		public String decode(String e) {

			// Decode hex escapes
			String result = decodeMatches(e, HEX_NUMBERS, DECODE_HEX);

			result = decodeMatches(result, UNICODE_NUMBERS, DECODE_HEX);

			return result;
		}
	};

	/**
	 * Matches the pattern: <xxx>sfsdfs</xxx>
	 * 
	 */

	static class OpenCloseTagMatcher implements Matcher{
		
		/**
		 * Cheap gate: a '<' that is not followed by '/' and has some '>' after it.
		 */
		Pattern general = Pattern.compile("<([^\\/].*)>");
		Pattern pattern = Pattern.compile("<([^\\/].?[^\\/]*)>");
		/**
		 * A self-closing tag, spaces allowed around the name, matches at once without needing a
		 * closing tag.
		 */
		Pattern autoClose= Pattern.compile("<\\s*([^\\/].?[^\\/\\s]*)\\s*\\/>");
		
		
		/**
		 * Returns null when the text holds neither a self-closing tag nor a tag with its closing
		 * form.
		 */
		public Match matches(String target) {
			if( isOpenCloseTag( target ) ) {
				return new Match("Open close tag" , 4d);
			}
			return null;
		}
		
		private boolean isOpenCloseTag( String value ){
			if( general.matcher( value ).find() ){
				
				if( autoClose.matcher( value ).find() ) return true;
				
				java.util.regex.Matcher m = pattern.matcher(value);
				if(	m.find() ) {
					String tag = m.group(1);
					// For "<b>x</b>", the capture is "b" and the text contains "</b", so it
					// matches.
					return value.contains( "</" + tag ) || value.contains( "<" + tag + "/>" );
				} 
			}
			return false;
		}
		
	};
	
	
	/**
	 * Replaces each match with the character built from its first group. quoteReplacement stops a
	 * decoded '$' or '\' from being read as a group reference by appendReplacement.
	 */
	static String decodeMatches(CharSequence input, Pattern pattern,
			RadixCharDecoder decoder) {
		java.util.regex.Matcher matcher = pattern.matcher(input);

		StringBuffer buffer = new StringBuffer(input.length());
		while (matcher.find()) {
			String match = decoder.toChar(matcher.group(1));
			matcher.appendReplacement(buffer,
					java.util.regex.Matcher.quoteReplacement(match));

		}

		matcher.appendTail(buffer);

		return buffer.toString();
	}

	static class RadixCharDecoder implements Function {

		int base = DECIMAL;
		static final int DECIMAL = 10;
		static final int HEX = 16;

		public RadixCharDecoder(int base) {
			this.base = base;
		}

		/**
		 * Parses the digits in the configured base and casts the result to a char; for example
		 * "3c" in base 16 gives 60.
		 */
		public String toChar(String part) {
			int i = Integer.parseInt(part, base);
			return Character.toString((char) i);
		}

		public Object apply(Object e) {
			return toChar((String) e);
		}
	};

	@Override
	protected ScoredMatches scoreBlackList(String target,
			List<Matcher> blackList) {
		// check against all publicly known blacklist rules
		double threshold = getBlockingThreshold();
		ScoredMatches publicList = super.scoreBlackList(target, blackList);
		if (publicList.isScoreAbove(threshold)) {
			return publicList;
		}

		// The array lets each decodeAndCheck call leave its decoded text in t[0] for the next
		// decoder.
		String[] t = { target };

		// URL encoded check
		ScoredMatches m = decodeAndCheck(URL_DECODER, t, blackList);
		if (m.isScoreAbove(threshold)) {
			return m;
		}
		// publicList keeps the best result below the threshold. For example, with a threshold of
		// 10, a URL score of 3 and an HTML score of 5, the method returns the 5.
		if (m.isScoreAbove(publicList)) {
			publicList = m;
		}

		if (t[0].contains("&")) {
			// HTML codec specific check
			m = decodeAndCheck(HTML_DECODER, t, blackList);
			if (m.isScoreAbove(threshold)) {
				return m;
			}
			if (m.isScoreAbove(publicList)) {
				publicList = m;
			}

			m = decodeAndCheck(HTML_ASCII_DECODER, t, blackList);

			if (m.isScoreAbove(threshold)) {
				return m;
			}

			if (m.isScoreAbove(publicList)) {
				publicList = m;
			}

		}

		// The flag is checked only on the best result so far, so a lower-scoring result holding
		// that rule does not trigger this pass.
		if (hasIeOctalMatch(publicList)) {
			m = decodeAndCheck(OCTAL_DECODER, t, blackList);
			if (m.isScoreAbove(threshold)) {
				return m;
			}

			if (m.isScoreAbove(publicList)) {
				publicList = m;
			}
		}

		return publicList;

	}

	/**
	 * Compares each match description with one exact rule description.
	 */
	private boolean hasIeOctalMatch(ScoredMatches publicList) {
		for (int i = 0; i < publicList.matches.size(); i++) {
			if (publicList.matches.get(i).getDesc()
					.equals("Detects the IE octal hex and unicode entities")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns NO_SCORE when the decoder leaves the text unchanged or throws on the first pass; a
	 * throw on the second pass keeps the first pass's score. Otherwise t[0] holds the most-decoded
	 * text.
	 */
	protected ScoredMatches decodeAndCheck(UrlDecoder decoder, String[] t,
			List<Matcher> blackList) {

		ScoredMatches m = NO_SCORE;
		try {
			String c = t[0];

			String decoded = decoder.apply(c);

			// Unchanged output means there is nothing to decode, so nothing is scored and t[0] is
			// kept.
			if (!decoded.equals(c)) {

				t[0] = decoded;

				m = scoreMatches(decoded, blackList);

				// Returning here skips the second pass and leaves the once-decoded text in t[0].
				if (m.isScoreAbove(getBlockingThreshold())) {
					return m;
				}

				// Decoding the output again catches input that was encoded twice.
				String decodedTwice = decoder.apply(decoded);

				if (!decodedTwice.equals(decoded)) {

					// possible iterative change

					t[0] = decodedTwice;

					ScoredMatches noScore = NO_SCORE;

					ScoredMatches m2 = scoreMatches(decodedTwice, blackList);

					// compare against decoded

					if (m2.isScoreAbove(m)) {
						m = m2;

					}

					m = preferSingle(m, decodedTwice);

				}

				// preferSingle is applied to both the twice-decoded and the once-decoded text.
				return preferSingle(m, decoded);

			}
		} catch (Exception e) {

		}

		return m;
	}

	protected ScoredMatches preferSingle(ScoredMatches scoredMatches,
			String current) {
		if (SINGLE.isScoreAbove(scoredMatches)) {
			if ("<".equals(current)) {
				return SINGLE;
			}
		}
		return scoredMatches;
	}
	
	@Override
	protected List<Matcher> buildBlackListMatchers() {
		List<Matcher> matchers = super.buildBlackListMatchers();
		matchers.add( openCloseMatcher );
		return matchers;
	}
	
}
