/*
 * Handles update protocol and update command protocol objects. It reads their list of update
 * requests, takes each request's filter, and runs the shared filter analyzer on it, concatenating
 * the findings. Documents of any other class move on to the next link. A request can be a plain
 * map or one of two request classes, and each shape keeps its filter under a different name, so
 * getUpdateFilter picks the name by shape.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import libv.org.apache.commons.collections.CollectionUtils;

import org.velriren.ee.commons.ClassUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Analyzes the Update Protocol document.
 */
public class UpdateProtocolAnalyzer extends ChainedNoSqlAnalyzer {

    private static final String UPDATE_PROTOCOL_CLASS = "com.mongodb.connection.UpdateProtocol";
    private static final String UPDATE_COMMAND_PROTOCOL_CLASS = "com.mongodb.connection.UpdateCommandProtocol";
    private static final String FILTER_KEY = "filter";
    private static final String UPDATES_KEY = "updates";
    /**
     * Name of the filter in map-shaped requests, and of the private field in the
     * com.mongodb.UpdateRequest class.
     */
    private static final String Q_KEY = "q";

    private final TypedAnalyzer<Map<String, Object>> filterAnalyzer;

    public UpdateProtocolAnalyzer(TypedAnalyzer<Map<String, Object>> filterAnalyzer) {
        this.filterAnalyzer = filterAnalyzer;
    }

    private boolean isUpdateProtocol(final NoSQLDocument document) {
        return ClassUtils.hasClassName(document.getDocument(), UPDATE_PROTOCOL_CLASS, UPDATE_COMMAND_PROTOCOL_CLASS);
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(final NoSQLDocument document, final TaintedObjects taintedObjects) {
        if (isUpdateProtocol(document)) {
            return analyzeUpdates(getUpdates(document.getDocument()), taintedObjects);
        } else {
            return analyzeNext(document, taintedObjects);
        }
    }


    private List<Object> getUpdates(Object o) {
        // A map input is read through the updates key; any other object is read through its
        // private updates field.
        if (o instanceof Map) {
            return (List<Object>) ((Map) o).get(UPDATES_KEY);
        }
        return (List<Object>) DataFlowTools.getPrivateAttribute(UPDATES_KEY, o);
    }

    /**
     * Analyze the update requests.
     *
     * @param updates the update requests of the protocol
     * @param taintedObjects tainted objects to check the filters against
     * @return the tainted objects found in the request filters
     */
    private List<TaintedObject<?>> analyzeUpdates(final Collection<Object> updates, TaintedObjects taintedObjects) {
        // Null or empty updates end the walk with an empty list, and the document is not
        // forwarded.
        if (CollectionUtils.isEmpty(updates))
            return Collections.emptyList();

        final List<TaintedObject<?>> objects = new ArrayList<TaintedObject<?>>();

        for (Object updateRequest : updates) {
            objects.addAll(analyzeUpdate(updateRequest, taintedObjects));
        }

        return objects;
    }

    private List<TaintedObject<?>> analyzeUpdate(final Object update, final TaintedObjects taintedObjects) {
        return filterAnalyzer.findTaintedObjects(getUpdateFilter(update), taintedObjects);
    }

    private Map<java.lang.String, Object> getUpdateFilter(Object o) {
        // Shapes are tried in order: map first, then the two request classes, which are compared
        // by exact canonical name so a subclass of either matches neither. For example, a map {q:
        // {...}, u: {...}} yields its q map.
        if (o instanceof Map) {
            return (Map<java.lang.String, Object>) ((Map) o).get(Q_KEY);
        }
        if (o.getClass().getCanonicalName().equals("com.mongodb.bulk.UpdateRequest")) {
            return (Map<java.lang.String, Object>) DataFlowTools.getPrivateAttribute(FILTER_KEY, o);
        }
        if (o.getClass().getCanonicalName().equals("com.mongodb.UpdateRequest")) {
            return (Map<java.lang.String, Object>) DataFlowTools.getPrivateAttribute(Q_KEY, o);
        }
        // Any other shape gives null, which is still passed to the filter analyzer.
        return null;
    }
}
