package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.List;

import org.velriren.ee.agent.core.analyzers.nosql.TaintAnalyzer;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

/**
 * Analyzer of NoSQL documents.
 * <p>
 * Used as protocol classes, command classes....
 *
 * @param <T> type of the analyzed objects
 */
public interface TypedAnalyzer<T> extends TaintAnalyzer<T> {

    /**
     * Lets protocol links delegate to analyzers of maps or commands instead of NoSQLDocument.
     */
    @Override
    List<TaintedObject<?>> findTaintedObjects(T object, TaintedObjects taintedObjects);

}
