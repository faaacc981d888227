/*
 * Requires X-Content-Type-Options: nosniff on each response. Every header set is handed to the
 * per-request XContentTypeState, and the inherited check reports the last recorded value, which is
 * null when the header never appeared.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Validation of Constent Type Options for the X-CONTENT-TYPE-OPTIONS Header. The "nosniff" value is needed.
 * 
 */
public class XContentTypeAnalyzer extends AbstractStateAnalyzer<XContentTypeState> {

	public XContentTypeAnalyzer() {
		super(VulnerabilityType.XCONTENTTYPE_HEADER_MISSING);
	}

	@Override
	public String onHeaderSet(Context context, String name, String value) {
		XContentTypeState stateHolder = getState(context);
		stateHolder.recordNoSniffHeader(name, value);

		return super.onHeaderSet(context, name, value);
	}

	/**
	 * There is no preset flag, so the state stays unsatisfied until a nosniff header arrives.
	 */
	XContentTypeState createState() {
		return new XContentTypeState();
	}

	@Override
	XContentTypeState newState() {
		return createState();
	}
}
