package org.velriren.ee.commons.agent.services.dataflow;

import org.velriren.ee.commons.app.ContextHolder;

/**
 * Wraps a holder while agent calls are logged (log.calls not NONE): every store lookup made by an
 * aspect is counted in {@link ProfileData}.
 */
public class DebuggingLocalDataFlowHolder implements LocalDataFlowHolder {

    private final LocalDataFlowHolder holder;

    public DebuggingLocalDataFlowHolder(final LocalDataFlowHolder holder) {
        this.holder = holder;
    }

    public LocalDataFlowHolder getInternalHolder() {
        return holder;
    }

    @Override
    public LocalDataFlow getLocalDataFlow() {
        return holder.getLocalDataFlow();
    }

    @Override
    public TaintedObjects getTaintedObjects() {
        final TaintedObjects taintedObjects = holder.getTaintedObjects();
        try {
            ProfileData.recordCall();
            if (ContextHolder.getHttpRequest() != null) {
                ProfileData.countRequestProfileData();
            }
        } catch (RuntimeException e) {
            // profiling never breaks the traced call
        }
        return taintedObjects;
    }

    @Override
    public void clearLocalDataFlow() {
        holder.clearLocalDataFlow();
    }
}
