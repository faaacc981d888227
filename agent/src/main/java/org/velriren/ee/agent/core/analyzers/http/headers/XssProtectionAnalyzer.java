/*
 * Forwards each header set on a response to this request's XssProtectionState, which the parent
 * checks at response end to decide whether to report the X-XSS-Protection header as disabled.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class XssProtectionAnalyzer extends AbstractStateAnalyzer<XssProtectionState> {

	public XssProtectionAnalyzer() {
		super(VulnerabilityType.XXSSPROTECTION_HEADER_DISABLED);
	}

	@Override
	public String onHeaderSet(Context context, String name, String value) {
		XssProtectionState stateHolder = getState(context);
		// The state filters the header name itself.
		stateHolder.recordXssHeader(name, value);

		return super.onHeaderSet(context, name, value);
	}

	XssProtectionState createState() {
		return new XssProtectionState();
	}

	/**
	 * Called at request start, and by getState when no state is stored, in which case the fresh
	 * state is not kept.
	 */
	@Override
	XssProtectionState newState() {
		return createState();
	}
}
