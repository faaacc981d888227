package org.velriren.ee.agent.core.analyzers.http.headers;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Analyze to detect clickjacking protection in the framebreaking header: X-FRAME-OPTIONS, or in inline framebreak
 * code.
 */
public class ClickjackingAnalyzer extends MetaTagAnalyzer<ClickjackingState> {

	/** Values for the the X-FRAME-OPTIONS header */
	private static final List<String> frameOptionValues = Arrays.asList("deny", "sameorigin");

	/** These patterns help us detect "framebreak" code inline JavaScript, etc. */
	private static final String[] framebreakPatterns = { "top==self", "top===self", "top.location!=self.location" };

	public ClickjackingAnalyzer() {
		super(VulnerabilityType.CLICKJACKING_CONTROL_MISSING);
	}

	@Override
	public String onHeaderSet(Context context, String name, String value) {
		if (name == null || value == null) {
			return super.onHeaderSet(context, name, value);
		}

		// Header values are compared lowercased and whole, so "DENY" and "SameOrigin" count, while
		// "ALLOW-FROM ..." or a value with extra text does not.
		String valueLower = value.toLowerCase();
		if (name.equalsIgnoreCase("x-frame-options")) {
			if (frameOptionValues.contains(valueLower)) {
				ClickjackingState stateHolder = getState(context);
				stateHolder.frameOptionSeen = true;
				log.trace("Found framebreaking header w/ value of: " + valueLower);
			}
		}
		return super.onHeaderSet(context, name, value);
	}

	/** Check the reponse for an inline framebreak pattern. */
	@Override
	public void onResponseEnd(Context context, HttpResponse response, ResponseContent content) {
		String body = content.get().asString();

		// A framebreak found earlier for this request already satisfies the state, so the body is
		// not scanned again and nothing is reported.
		if (getState(context).framebreakFound) {
			return;
		}
		// The flag is set before calling super so that the meta tag step and the final report both
		// see the state as satisfied and skip their work.
		getState(context).framebreakFound = containsFramebreak(body);
		if (getState(context).framebreakFound) {
			log.trace("Found framebreaking code in chunk: " + body);
		}
		super.onResponseEnd(context, response, content);
	}

	/**
	 * True if any framebreak pattern appears in the body, with whitespace allowed between its
	 * characters.
	 */
	boolean containsFramebreak(String body) {
		for (String s : framebreakPatterns) {
			if (containsPattern(body, s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries every start position holding the pattern's first character, so "if (top == self)"
	 * matches "top==self".
	 */
	private boolean containsPattern(String body, String pattern) {
		int bodyLength = body.length();

		for (int i = 0; i < bodyLength; i++) {
			char ch = body.charAt(i);

			// A pattern never starts on a space, carriage return, newline or tab
			if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t') {
				continue;
			}

			if (ch == pattern.charAt(0)) {
				if (matchesAt(body, i + 1, pattern)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Matches the rest of the pattern from the given position, skipping whitespace between characters. */
	private boolean matchesAt(String body, int start, String pattern) {
		int index = start;

		for (int i = 1; i < pattern.length(); i += 1) {
			index = nextNonWhitespace(body, index);
			if (index == -1) {
				return false;
			}
			char ch = body.charAt(index);
			if (pattern.charAt(i) != ch) {
				return false;
			}
			index += 1;
		}

		return true;
	}

	/**
	 * Index of the first non-whitespace character at or after start, or -1 when only whitespace
	 * remains.
	 */
	private int nextNonWhitespace(String body, int start) {
		int bodyLength = body.length();
		int i = start;

		for (; i < bodyLength; i++) {
			char ch = body.charAt(i);
			if (Character.isWhitespace(ch)) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/** Skip media and other skipped content types */
	@Override
	protected boolean isIgnoredContentType(String contentType) {
		// A missing content type is analyzed, not skipped.
		if (contentType == null) {
			return false;
		}
		if (HttpRequestAdapter.isMediaContentType(contentType) || isSkippedContentType(contentType)) {
			return true;
		}
		return false;
	}

	/** Content types that are not framed as pages: data, scripts, audio and video */
	private static final String[] skippedContentTypes = StringUtils.sort("application/json", "text/json", "application/xml",
			"text/xml", "application/javascript", "application/octet", "audio/", "video/");

	private boolean isSkippedContentType(String contentType) {
		return StringUtils.existPrefixWithinArray(skippedContentTypes, contentType.toLowerCase());
	}

	ClickjackingState createState() {
		return new ClickjackingState();
	}

	@Override
	ClickjackingState newState() {
		return createState();
	}

}
