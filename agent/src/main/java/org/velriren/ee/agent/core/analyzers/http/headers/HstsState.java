/*
 * Satisfied when max-age was seen with a value other than "0" or the no-value marker "-1";
 * getValue reports that raw value.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

public class HstsState implements AnalysisState {

	boolean maxAgePresent;
	String maxAge;

	@Override
	public boolean isSatisfied() {
		return maxAgePresent && !"-1".equals(maxAge) && !"0".equals(maxAge);
	}

	@Override
	public String getValue() {
		return maxAge;
	}

}
