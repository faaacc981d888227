/*
 * Guards the head of the chain. It drops calls with a missing document, a missing wrapped object
 * or a missing tainted-object store. Any exception thrown deeper in the chain becomes a logged
 * error and an empty result.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.Collections;
import java.util.List;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Head of the chain: skips missing input and logs errors raised further down the chain.
 */
public class SafeNoSqlAnalyzer extends ChainedNoSqlAnalyzer {

    private static final Logger LOG = VulnerabilityType.NO_SQL_INJECTION.getLogger();

    @Override
    public List<TaintedObject<?>> findTaintedObjects(NoSQLDocument document, TaintedObjects taintedObjects) {
        if (document != null && document.getDocument() != null && taintedObjects != null)
            return analyzeNext(document, taintedObjects);
        return Collections.emptyList();
    }

    @Override
    public List<TaintedObject<?>> analyzeNext(NoSQLDocument document, TaintedObjects taintedObjects) {
        // Every later link runs inside this call, so the catch covers failures anywhere in the
        // chain, such as a failed cast on a reflected field. Errors are not caught.
        try {
            return super.analyzeNext(document, taintedObjects);
        } catch (Exception e) {
            LOG.error("Error reviewing NoSQL query", e);
            return Collections.emptyList();
        }
    }
}
