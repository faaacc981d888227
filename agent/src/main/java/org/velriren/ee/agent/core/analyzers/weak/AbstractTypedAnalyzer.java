/*
 * Base for data-flow analyzers that also implement ConstructorCallback for type T; the constructor
 * only forwards the vulnerability type.
 */
package org.velriren.ee.agent.core.analyzers.weak;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.ConstructorCallback;

public abstract class AbstractTypedAnalyzer<T> extends DataFlowAnalyzer implements ConstructorCallback<T> {
	public AbstractTypedAnalyzer(final VulnerabilityType vulnerabilityType) {
		super(vulnerabilityType);
	}
}
