/*
 * Extracts tainted objects from a batch of operations. When the wrapped document is a List, each
 * element's "q" map goes to the injected operandCollector and all results are concatenated. Any
 * other document is passed along the analyzer chain unchanged.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;

/**
 * Collects tainted objects from the "q" filter of each operation in a document list.
 */
public class BatchQueryAnalyzer extends ChainedNoSqlAnalyzer {
    private final TypedAnalyzer<Map<String, Object>> operandCollector;

    public BatchQueryAnalyzer(TypedAnalyzer<Map<String, Object>> operandCollector) {
        this.operandCollector = operandCollector;
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(NoSQLDocument document, TaintedObjects taintedObjects) {
        // Only list payloads are handled here; a single map or anything else goes to the next
        // analyzer via analyzeNext.
        if (!isDocumentList(document)) {
            return analyzeNext(document, taintedObjects);
        }
        List<Map<String, Object>> operations = (List<Map<String, Object>>) document.getDocument();
        List<TaintedObject<?>> results = new ArrayList<>();
        for (Map<String, Object> operationMap : operations) {
            Object filterObj;
            // Operations with no "q" entry, or a null one, add nothing, so a list without filters
            // yields an empty list instead of delegating.
            if ((filterObj = operationMap.get("q")) == null) {
                continue;
            }
            Map<String, Object> filter = (Map<String, Object>) filterObj;
            results.addAll(operandCollector.findTaintedObjects(filter, taintedObjects));
        }
        return results;
    }

    private boolean isDocumentList(NoSQLDocument document) {
        return document.getDocument() instanceof List;
    }
}
