package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Gives each caller the data flow it works on: one per thread, or one shared by all threads.
 */
public interface LocalDataFlowHolder {

    /**
     * @return the current data flow, or null when there is none
     */
    LocalDataFlow getLocalDataFlow();

    /**
     * @return the tainted objects of the current data flow, or null when there is none
     */
    TaintedObjects getTaintedObjects();

    /**
     * Forgets the current data flow (end of request).
     */
    void clearLocalDataFlow();
}
