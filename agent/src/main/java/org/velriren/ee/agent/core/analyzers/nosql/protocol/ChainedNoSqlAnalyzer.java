/*
 * Base for the links of a chain of responsibility. A subclass either analyzes a document it
 * recognises or forwards it, through analyzeNext, to the successor given by setNext.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.Collections;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.nosql.NoSqlDocumentAnalyzer;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;

/**
 * Base Class for *Protocol analyzers.
 */
public abstract class ChainedNoSqlAnalyzer implements NoSqlDocumentAnalyzer {

    private NoSqlDocumentAnalyzer next;

    public void setNext(NoSqlDocumentAnalyzer next) {
        this.next = next;
    }

    public List<TaintedObject<?>> analyzeNext(NoSQLDocument document, TaintedObjects taintedObjects) {
        // Without a successor, as for the last link, forwarding ends with an empty list.
        if (next == null)
            return Collections.emptyList();
        return next.findTaintedObjects(document, taintedObjects);
    }

}
