/*
 * Agent-side data-flow service contract that adds tainted-object access, activation and per-object
 * consumer predicates to the common data-flow service.
 */
package org.velriren.ee.dataflow.api;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;

public interface DataFlow extends org.velriren.ee.commons.agent.services.DataFlow {

    /**
     * Interface fields are implicitly static final, so this is computed once at interface
     * initialization; because && binds tighter than ||, it is true when the toolbar and query
     * tracing are both on, or whenever testing mode is on.
     */
    static boolean QUERIES = ConfigProperty.TOOLBAR_ENABLED.isEnabled() && ConfigProperty.TRACE_QUERIES.isEnabled() || ConfigProperty.TESTING_MODE.isEnabled();

    TaintedObjects getTaintedObjects();

    void setActivated(boolean activated);

    @Deprecated
    boolean addVulnerability(SourceCodeVulnerability vulnerability);

    List<Predicate<TaintedObject<?>>> getTaintObjectConsumers();
}
