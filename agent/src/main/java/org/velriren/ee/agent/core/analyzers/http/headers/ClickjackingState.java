/*
 * Per-request clickjacking evidence: satisfied when an accepted X-Frame-Options header or inline
 * framebreak code was seen; it reports no value.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

public class ClickjackingState implements AnalysisState {
	boolean frameOptionSeen = false;
	boolean framebreakFound = false;

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public boolean isSatisfied() {
		return framebreakFound || frameOptionSeen;
	}
}
