package org.velriren.ee.agent.core.analyzers.instrument.misc;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.ConstructorCallback;

/**
 * Checks the data-flow sink callbacks that have no analyzer of their own: the SSRF callbacks of
 * the URL and HttpUriRequest aspects. A tainted URL or URI that is opened is reported.
 */
public class MiscAnalyzer extends DataFlowAnalyzer implements ConstructorCallback<Object> {

	public MiscAnalyzer() {
		super(VulnerabilityType.SSRF);
	}

	/**
	 * Called through DataFlowTools.sampleTaintedCallback(SSRF, target), so only tainted targets
	 * arrive here.
	 */
	@Override
	public void sample(Object target) {
		recordTainted(target);
	}
}
