/*
 * Reports each request whose URI contains the ";jsessionid" marker, appending the Referer header
 * to the message when it is present.
 */
package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Simple session rewriting detector.
 */
class SessionRewritingAnalyzer extends HttpBaseAnalyzer {
	
	private static final String SESSION_ID_MARKER = ";jsessionid";

	SessionRewritingAnalyzer() {
		super(VulnerabilityType.SESSION_REWRITING);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestStart(final HttpRequest request) {
		final String uri = request.getUri();
		
		// String.contains is case-sensitive, so the marker must appear exactly in the lower case
		// used by SESSION_ID_MARKER.
		if (uri.contains(SESSION_ID_MARKER)) {

			String referrer = request.getHeader("Referer");
			
			// generate event message
			StringBuilder sb = new StringBuilder();
			sb.append("URL: ").append(uri);

			if (referrer != null) {
				sb.append(" Referrer: ").append(referrer);
			}
			
			reporter.report(sb.toString(), request); 
		}
	}

}
