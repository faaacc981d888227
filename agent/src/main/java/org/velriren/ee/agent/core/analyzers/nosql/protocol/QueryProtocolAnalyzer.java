/*
 * Handles MongoDB query protocol objects. Their private queryDocument map is given to the shared
 * document analyzer and its findings are returned, while documents of any other class go to the
 * next link.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.ClassUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Analyzes the Query Protocol document.
 */
public class QueryProtocolAnalyzer extends ChainedNoSqlAnalyzer {

    /**
     * Two class names are accepted, one for each package the protocol class may come from.
     */
    private static final String QUERY_PROTOCOL_CLASS = "com.mongodb.connection.QueryProtocol";
    private static final String QUERY_PROTOCOL_IMPL_CLASS = "com.mongodb.internal.connection.QueryProtocol";
    private static final String QUERY_DOCUMENT_KEY = "queryDocument";

    private final TypedAnalyzer<Map<String, Object>> documentAnalyzer;

    public QueryProtocolAnalyzer(TypedAnalyzer<Map<String, Object>> queryAnalyzer) {
        this.documentAnalyzer = queryAnalyzer;
    }

    private boolean isQueryProtocol(final NoSQLDocument document) {
        return ClassUtils.hasClassName(document.getDocument(), QUERY_PROTOCOL_CLASS, QUERY_PROTOCOL_IMPL_CLASS);
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(final NoSQLDocument document, final TaintedObjects taintedObjects) {
        // A recognised query protocol ends the chain walk here, whatever the analyzer finds.
        if (isQueryProtocol(document)) {
            return analyzeQueryDocument(getQueryDocument(document.getDocument()), taintedObjects);
        } else {
            return analyzeNext(document, taintedObjects);
        }
    }

    /**
     * The queryDocument field must hold a Map or null; other types fail the cast.
     */
    private Map<String, Object> getQueryDocument(Object o) {
        return (Map<String, Object>) DataFlowTools.getPrivateAttribute(QUERY_DOCUMENT_KEY, o);
    }

    /**
     * The map is passed unchanged, so the analyzer sees the whole query document rather than one
     * part of it.
     */
    private List<TaintedObject<?>> analyzeQueryDocument(Map<String, Object> queryDocument, TaintedObjects taintedObjects) {
        return documentAnalyzer.findTaintedObjects(queryDocument, taintedObjects);
    }
}
