package org.velriren.ee.agent.core.analyzers.session;

import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;

/**
 * This subclass registers itself as session callback of every started request.
 */
public class SessionCallbackAnalyzer extends SessionTaintAnalyzer implements HttpAnalyzer {

	/**
	 * Each started request gets this instance as its session callback before the inherited start
	 * handling runs.
	 */
	@Override
	public void onRequestStart(final HttpRequest request) {
		request.registerSessionCallback(this);
		super.onRequestStart(request);
	}

}
