package org.velriren.ee.commons.app.model;

/**
 * A rule as the console configures it for a CVE patch; its fields are read by Jackson.
 */
public class Rule {

	private String appName;

	private boolean byteCodePatch;

	public String getAppName() {
		return appName;
	}

	public boolean isByteCodePatch() {
		return byteCodePatch;
	}
}
