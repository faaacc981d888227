/*
 * Lets a caller holding an untyped document run a NoSqlDocumentAnalyzer on it by casting to
 * NoSQLDocument first.
 */
package org.velriren.ee.agent.core.analyzers.nosql;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;

/**
 * Adapter class for {@link NoSqlDocumentAnalyzer} implementations.
 */
public abstract class NoSqlAnalyzerAdapter implements TaintAnalyzer<NoSQLDocument> {

    /**
     * A non-null document of any other type throws ClassCastException before the analyzer runs.
     */
    public static List analyzeWith(NoSqlDocumentAnalyzer analyzer, Object document, TaintedObjects taintedObjects) {
        return analyzer.findTaintedObjects((NoSQLDocument) document, taintedObjects);
    }

}
