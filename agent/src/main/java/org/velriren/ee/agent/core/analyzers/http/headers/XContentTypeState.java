/*
 * Reuses the session-cookie fields: httpOnlyFlag marks that nosniff was seen, and invalidReason
 * keeps the latest X-Content-Type-Options value.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

public class XContentTypeState extends SessionCookieState {

	private static final String headerName = "x-content-type-options";
	private static final String noSniffValue = "nosniff";

	public void recordNoSniffHeader(String name, String value) {
		// After a case-insensitive nosniff match, later headers are ignored.
		if (httpOnlyFlag || value == null) {
			return;
		}

		if (headerName.equalsIgnoreCase(name)) {
			invalidReason = value;
			httpOnlyFlag = noSniffValue.equalsIgnoreCase(value);
		}
	}

}
