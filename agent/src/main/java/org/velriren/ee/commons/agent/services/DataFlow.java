package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;

/**
 * The taint tracking service, as the request filter sees it: the data flow of the current thread.
 */
public interface DataFlow {

	LocalDataFlowHolder getLocalDataFlow();

	void setLocalDataFlow(LocalDataFlow flow);
}
