package org.velriren.ee.dataflow.threadlocal;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.SharedLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.ThreadLocalDataFlowHolder;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.dataflow.api.DataFlow;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Default implementation of the {@link org.velriren.ee.dataflow.api.DataFlow}
 * based on the {@link AsyncDataFlow} if the property
 * {@link org.velriren.ee.commons.config.ConfigProperty#ASYNC_TAINT_TRACKING} is enabled.
 *
 */
public class DefaultDataFlow implements DataFlow {

    /**
     * Every flow built here gets this same list by reference. A store chooses predicate checking
     * only if the list is non-empty when that flow is created.
     */
    private final List<Predicate<TaintedObject<?>>> taintObjectConsumers = new ArrayList<>();

    private LocalDataFlowHolder holder;
    private final LocalDataFlowHolder previousHolder;

    /**
     * Default constructor. It prepares the asynchronous infrastructure to gather information
     */
    public DefaultDataFlow() {
        // The mode is fixed once per instance. Async mode puts one shared AsyncDataFlow behind the
        // holder; otherwise each thread gets its own flow through a thread-local holder.
        if (ConfigProperty.ASYNC_TAINT_TRACKING.isEnabled()) {
            AsyncDataFlow asyncFlow = new AsyncDataFlow(taintObjectConsumers);
            holder = new SharedLocalDataFlowHolder(asyncFlow);
        } else {
            holder = new ThreadLocalDataFlowHolder();
        }
        // Installs this holder in the context and keeps what the context now holds (this holder,
        // wrapped when debugging), which getLocalDataFlow returns.
        previousHolder = ContextHolder.setThreadLocalDataFlow(holder);
    }

    /**
     * This method is a no-op.
     */
    @Override
    public void setActivated(boolean activated) {
        // no-op
    }

    /**
     * Return the tainted objects in the current trace
     */
    @Override
    public TaintedObjects getTaintedObjects() {
        LocalDataFlow localDataFlow = holder.getLocalDataFlow();
        // Null when the holder has no flow set yet.
        if (localDataFlow != null) {
            return localDataFlow.getTaintedObjects();
        }
        return null;
    }

    /**
     * Add a detected vulnerability.
     *
     * @param vulnerability Vulnerability made available to the Application
     * @return the result of {@link DataFlowTools#addInfo(SourceCodeVulnerability)}
     * @see DataFlowTools#addInfo(SourceCodeVulnerability)
     */
    @Override
    public boolean addVulnerability(SourceCodeVulnerability vulnerability) {
        return DataFlowTools.addInfo(vulnerability);
    }

    /**
     * @return the list of tainted object consumers
     */
    @Override
    public List<Predicate<TaintedObject<?>>> getTaintObjectConsumers() {
        return taintObjectConsumers;
    }

    /**
     * In thread-local mode this replaces the calling thread's flow with a fresh BaseDataFlow as a
     * side effect. It returns the holder installed at construction as the context holds it, wrapped
     * when debugging; getDataFlowHolder returns it unwrapped.
     */
    @Override
    public LocalDataFlowHolder getLocalDataFlow() {
        if (holder instanceof ThreadLocalDataFlowHolder) {
            ((ThreadLocalDataFlowHolder) holder).setLocalDataFlow(new BaseDataFlow(taintObjectConsumers));
        }
        return previousHolder;
    }

    /**
     * Ignored in async mode, where the shared AsyncDataFlow always stays in place.
     */
    @Override
    public void setLocalDataFlow(LocalDataFlow flow) {
        if (holder instanceof ThreadLocalDataFlowHolder) {
            ((ThreadLocalDataFlowHolder) holder).setLocalDataFlow(flow);
        }
    }

    /**
     * The holder this instance installed at construction.
     */
    public LocalDataFlowHolder getDataFlowHolder() {
        return holder;
    }

}
