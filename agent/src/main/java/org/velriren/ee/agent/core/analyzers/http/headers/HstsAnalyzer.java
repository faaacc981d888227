/*
 * Tracks whether a response sets Strict-Transport-Security with a usable max-age. The parsed value
 * goes into the per-request HstsState, and the inherited response-end check reports that value
 * when the state is unsatisfied.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class HstsAnalyzer extends AbstractStateAnalyzer<HstsState> {

	private static final String headerName = "strict-transport-security";

	private static final String maxAgeDirective = "max-age";

	public HstsAnalyzer() {
		super(VulnerabilityType.HSTS_HEADER_MISSING);
	}

	HstsState createState() {
		return new HstsState();
	}

	@Override
	public String onHeaderSet(Context context, String name, String value) {
		HstsState stateHolder = getState(context);
		// Only the first header carrying max-age is parsed. After it, even one with a max-age of
		// 0, later headers pass through unchanged.
		if (stateHolder.maxAgePresent || value == null) {
			return super.onHeaderSet(context, name, value);
		}

		if (headerName.equalsIgnoreCase(name)) {
			String valueLower = value.toLowerCase();
			int maxAgePos = valueLower.indexOf(maxAgeDirective);
			if (maxAgePos != -1) {
				stateHolder.maxAgePresent = true;
				// For "max-age=31536000; includeSubDomains" the value is the text between '=' and
				// ';', giving "31536000"; with no ';' it runs to the end of the header.
				int equalPos = valueLower.indexOf("=", maxAgePos);
				if (equalPos != -1) {
					int semicolonPos = valueLower.indexOf(";", equalPos);
					if (semicolonPos != -1) {
						stateHolder.maxAge = valueLower.substring(equalPos + 1, semicolonPos);
					} else {
						stateHolder.maxAge = valueLower.substring(equalPos + 1);
					}
				} else {
					// max-age without a value
					stateHolder.maxAge = "-1";
				}
			}
		}
		return super.onHeaderSet(context, name, value);
	}

	@Override
	HstsState newState() {
		return createState();
	}

}
