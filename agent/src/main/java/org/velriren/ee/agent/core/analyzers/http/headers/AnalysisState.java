package org.velriren.ee.agent.core.analyzers.http.headers;

/**
 * Per-request result of one analyzer, where a satisfied state means nothing is reported at
 * response end.
 */
public interface AnalysisState {

	/**
	 * Used to indicate that the rule is satisfied. This will suppress future notifications.
	 * 
	 * @return true, if is satisfied
	 */
	boolean isSatisfied();

	/**
	 * 
	 * Returns a specific value represented by the rule analysis.
	 * 
	 * @return the value, may be null
	 */
	String getValue();
}
