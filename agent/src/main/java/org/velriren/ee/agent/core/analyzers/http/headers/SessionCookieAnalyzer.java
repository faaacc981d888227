/*
 * Flags a request when a Set-Cookie header carries a JSESSIONID cookie without HttpOnly. The state
 * is cleared by any offending header, and the last one becomes the reported value.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import java.util.regex.Pattern;

import org.velriren.ee.commons.analyzers.CookieUtil;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Validation of sessions cookie: httpOnly flag exists.
 * 
 */
public class SessionCookieAnalyzer extends AbstractStateAnalyzer<SessionCookieState> {

	/** This pattern matches a JSESSIONID cookie value that does not contain HttpOnly */
	private static final Pattern sessionCookiePattern = Pattern.compile("^JSESSIONID=((?!HttpOnly).)*$");

	public SessionCookieAnalyzer() {
		super(VulnerabilityType.SESSION_COOKIE_NOT_HTTP_ONLY);
	}

	@Override
	public String onHeaderSet(Context context, String name, String value) {
		SessionCookieState stateHolder = getState(context);

		// The match is case-sensitive: "JSESSIONID=abc; Path=/" matches and fails the check, while
		// "JSESSIONID=abc; Path=/; HttpOnly" does not.
		if (CookieUtil.isSetCookieHeader(name) && sessionCookiePattern.matcher(value).matches()) {
			stateHolder.httpOnlyFlag = false;
			stateHolder.invalidReason = "Invalid header:" + name + " value:" + value;
		}

		return super.onHeaderSet(context, name, value);
	}

	SessionCookieState createState() {
		SessionCookieState state = new SessionCookieState();
		// Starting true keeps responses that set no session cookie from being reported.
		state.httpOnlyFlag = true;
		return state;
	}

	@Override
	SessionCookieState newState() {
		return createState();
	}
}
