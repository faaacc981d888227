/*
 * Handles the delete command protocol. It pulls the protocol's private list of delete requests and
 * analyzes each request's filter map with the shared filter analyzer. Documents of any other class
 * are forwarded to the next link. Results from all requests are concatenated in request order, and
 * duplicates are kept.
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
 * Analyzes the Delete Command Protocol document.
 */
public class DeleteCommandAnalyzer extends ChainedNoSqlAnalyzer {

    /**
     * Only this one class name is matched.
     */
    private static final String DELETE_COMMAND_PROTOCOL_CLASS = "com.mongodb.connection.DeleteCommandProtocol";
    private static final String DELETE_REQUESTS_KEY = "deleteRequests";
    private static final String FILTER_KEY = "filter";

    /**
     * Receives one filter map per delete request.
     */
    private final TypedAnalyzer<Map<String, Object>> filterAnalyzer;

    public DeleteCommandAnalyzer(TypedAnalyzer<Map<String, Object>> deleteQueryAnalyzer) {
        this.filterAnalyzer = deleteQueryAnalyzer;
    }

    private boolean isDeleteCommandProtocol(final NoSQLDocument document) {
        return ClassUtils.hasClassName(document.getDocument(), DELETE_COMMAND_PROTOCOL_CLASS);
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(final NoSQLDocument document, final TaintedObjects taintedObjects) {
        if (isDeleteCommandProtocol(document)) {
            return analyzeDeleteRequests(getDeleteRequests(document.getDocument()), taintedObjects);
        } else {
            return analyzeNext(document, taintedObjects);
        }
    }


    /**
     * The field must hold a List or null; any other type fails the cast.
     */
    private List<Object> getDeleteRequests(Object o) {
        return (List<Object>) DataFlowTools.getPrivateAttribute(DELETE_REQUESTS_KEY, o);
    }

    /**
     * Analyze the delete requests.
     *
     * @param deleteRequests the delete requests of the protocol
     * @param taintedObjects tainted objects to check the filters against
     * @return the tainted objects found in the request filters
     */
    private List<TaintedObject<?>> analyzeDeleteRequests(final Collection<Object> deleteRequests, TaintedObjects taintedObjects) {
        // A null or empty request list yields an empty list. A recognised protocol with no
        // requests is therefore not forwarded either.
        if (CollectionUtils.isEmpty(deleteRequests))
            return Collections.emptyList();

        final List<TaintedObject<?>> objects = new ArrayList<TaintedObject<?>>();

        for (Object deleteRequest : deleteRequests) {
            objects.addAll(analyzeDeleteRequest(deleteRequest, taintedObjects));
        }

        return objects;
    }

    private List<TaintedObject<?>> analyzeDeleteRequest(final Object delete, final TaintedObjects taintedObjects) {
        // Each request contributes whatever the filter analyzer finds in its own filter; an empty
        // result adds nothing.
        return filterAnalyzer.findTaintedObjects(getDeleteFilter(delete), taintedObjects);
    }

    /**
     * Reads the request's private filter field; a value that is not a Map fails the cast.
     */
    private Map<java.lang.String, Object> getDeleteFilter(Object o) {
        return (Map<java.lang.String, Object>) DataFlowTools.getPrivateAttribute(FILTER_KEY, o);
    }
}
