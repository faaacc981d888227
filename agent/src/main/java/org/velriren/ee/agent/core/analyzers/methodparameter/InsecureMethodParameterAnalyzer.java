package org.velriren.ee.agent.core.analyzers.methodparameter;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Registered holder of the INSECURE_METHOD_PARAMETER status and configuration. No hook in the
 * agent feeds it yet, so it reports nothing by itself.
 */
public class InsecureMethodParameterAnalyzer extends DataFlowAnalyzer {

	public InsecureMethodParameterAnalyzer() {
		super(VulnerabilityType.INSECURE_METHOD_PARAMETER);
	}
}
