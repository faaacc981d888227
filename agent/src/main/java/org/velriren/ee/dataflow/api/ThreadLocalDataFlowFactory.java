package org.velriren.ee.dataflow.api;

import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.dataflow.threadlocal.DefaultDataFlow;

public class ThreadLocalDataFlowFactory {

    /**
     * Returns the local data-flow holder of the shared data-flow instance.
     *
     * @param pipeline
     *            the pipeline, not used
     */
    public static LocalDataFlowHolder getLocalDataFlowHolder(final InfoPipeline pipeline) {
        // The cast holds because DataFlowHolder's final field is always created as a
        // DefaultDataFlow.
        return ((DefaultDataFlow) DataFlowHolder.getInstance()).getLocalDataFlow();
    }

}
