package org.velriren.ee.agent.core.analyzers.nosql;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

/**
 * {@link TaintedObject} analyzer for NoSQL documents.
 *
 * @param <T> document type descriptor
 */
public interface TaintAnalyzer<T> {

    /**
     * Scans the input document and return a list of {@link TaintedObject} that are found on the
     * whole document.
     *
     * @param document The document to scan
     * @param taintedObjects taintedObjects to check the object against
     * @return a list of {@link TaintedObject}
     */
    List<TaintedObject<?>> findTaintedObjects(T document, TaintedObjects taintedObjects);

}
