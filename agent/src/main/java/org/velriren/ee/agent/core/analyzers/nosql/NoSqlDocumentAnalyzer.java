/*
 * Narrows the generic TaintAnalyzer to NoSQLDocument input; each chain link and the built chain
 * itself are used through this type.
 */
package org.velriren.ee.agent.core.analyzers.nosql;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;

/**
 * {@link TaintedObject} analyzer for documents.
 */
public interface NoSqlDocumentAnalyzer extends TaintAnalyzer<NoSQLDocument> {

    List<TaintedObject<?>> findTaintedObjects(NoSQLDocument document, TaintedObjects taintedObjects);

}
