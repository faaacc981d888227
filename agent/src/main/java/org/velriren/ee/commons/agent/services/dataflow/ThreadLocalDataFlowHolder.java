package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Keeps one data flow per thread; each request sets a fresh one and clears it at its end.
 */
public class ThreadLocalDataFlowHolder implements LocalDataFlowHolder {

    private final ThreadLocal<LocalDataFlow> localDataFlow = new ThreadLocal<LocalDataFlow>();

    @Override
    public LocalDataFlow getLocalDataFlow() {
        return localDataFlow.get();
    }

    public void setLocalDataFlow(final LocalDataFlow flow) {
        if (flow == null) {
            localDataFlow.remove();
        } else {
            localDataFlow.set(flow);
        }
    }

    @Override
    public TaintedObjects getTaintedObjects() {
        final LocalDataFlow flow = localDataFlow.get();
        return flow != null ? flow.getTaintedObjects() : null;
    }

    @Override
    public void clearLocalDataFlow() {
        localDataFlow.remove();
    }
}
