package org.velriren.ee.agent.core.analyzers.http.headers;

public class XssProtectionState implements AnalysisState {

	boolean headerPresent;
	boolean blockMode;

	String headerValue;

	private static final String headerName = "x-xss-protection";
	private static final String blockValue = "1";

	public void recordXssHeader(String name, String value) {
		// Once a value starting with "1" is seen, later headers are ignored, and otherwise the
		// last value wins.
		if (blockMode || value == null) {
			return;
		}

		if (headerName.equalsIgnoreCase(name)) {
			headerPresent = true;
			headerValue = value;
			blockMode = value.startsWith(blockValue);
		}
	}

	@Override
	public String getValue() {
		return headerValue;
	}

	@Override
	public boolean isSatisfied() {
		// Satisfied when the header is absent or starts with "1", such as "1; mode=block", so "0"
		// is reported.
		return !headerPresent || blockMode;
	}
}
