/*
 * Per-request flag check: isSatisfied returns httpOnlyFlag, which defaults to false here, and
 * getValue returns invalidReason for the report.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

public class SessionCookieState implements AnalysisState {
	boolean httpOnlyFlag = false;
	String invalidReason = null;

	@Override
	public String getValue() {
		return invalidReason;
	}

	@Override
	public boolean isSatisfied() {
		return httpOnlyFlag;
	}

	public void setHttpOnlyFlag(boolean httpOnlyFlag) {
		this.httpOnlyFlag = httpOnlyFlag;
	}

	public void setInvalidReason(String invalidReason) {
		this.invalidReason = invalidReason;
	}

}
