package org.velriren.ee.commons.agent.services.dataflow;

/**
 * One data flow shared by every thread (async taint tracking). {@link #EMPTY} holds none.
 */
public class SharedLocalDataFlowHolder implements LocalDataFlowHolder {

    /**
     * Holder in place before the data flow starts: no flow and no tainted objects.
     */
    public static final SharedLocalDataFlowHolder EMPTY = new SharedLocalDataFlowHolder(null);

    private final LocalDataFlow flow;

    public SharedLocalDataFlowHolder(final LocalDataFlow flow) {
        this.flow = flow;
    }

    @Override
    public LocalDataFlow getLocalDataFlow() {
        return flow;
    }

    @Override
    public TaintedObjects getTaintedObjects() {
        return flow != null ? flow.getTaintedObjects() : null;
    }

    /**
     * The shared flow outlives each request, so nothing is cleared.
     */
    @Override
    public void clearLocalDataFlow() {
        // no-op
    }
}
