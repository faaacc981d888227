/*
 * Handles delete protocol objects. It reads their private deletes list, sends each delete's filter
 * map to the shared filter analyzer, and joins the results into one list. Documents of any other
 * class pass to the next link unchanged. It mirrors the delete command link, but matches a
 * different class and reads a differently named list field.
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
 * Analyzes the Delete Protocol document.
 */
public class DeleteProtocolAnalyzer extends ChainedNoSqlAnalyzer {

    /**
     * Matched by exact class name; the delete command protocol is a separate class with its own
     * link.
     */
    private static final String DELETE_PROTOCOL_CLASS = "com.mongodb.connection.DeleteProtocol";
    private static final String DELETES_KEY = "deletes";
    private static final String FILTER_KEY = "filter";

    private final TypedAnalyzer<Map<String, Object>> filterAnalyzer;

    public DeleteProtocolAnalyzer(TypedAnalyzer<Map<String, Object>> filterAnalyzer) {
        this.filterAnalyzer = filterAnalyzer;
    }

    private boolean isDeleteProtocol(final NoSQLDocument document) {
        return ClassUtils.hasClassName(document.getDocument(), DELETE_PROTOCOL_CLASS);
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(final NoSQLDocument document, final TaintedObjects taintedObjects) {
        if (isDeleteProtocol(document)) {
            return analyzeDeletes(getDeletes(document.getDocument()), taintedObjects);
        } else {
            return analyzeNext(document, taintedObjects);
        }
    }


    /**
     * The deletes field must hold a List or null; any other type fails the cast.
     */
    private List<Object> getDeletes(Object o) {
        return (List<Object>) DataFlowTools.getPrivateAttribute(DELETES_KEY, o);
    }

    /**
     * Analyze the delete requests.
     *
     * @param deletes the delete requests of the protocol
     * @param taintedObjects tainted objects to check the filters against
     * @return the tainted objects found in the request filters
     */
    private List<TaintedObject<?>> analyzeDeletes(final Collection<Object> deletes, TaintedObjects taintedObjects) {
        // Null or empty deletes give an empty result and stop here instead of falling through to
        // the next link.
        if (CollectionUtils.isEmpty(deletes))
            return Collections.emptyList();

        final List<TaintedObject<?>> objects = new ArrayList<TaintedObject<?>>();

        for (Object deleteRequest : deletes) {
            // For example, two deletes whose filters each yield the same tainted object produce a
            // list of two entries.
            objects.addAll(analyzeDelete(deleteRequest, taintedObjects));
        }

        return objects;
    }

    private List<TaintedObject<?>> analyzeDelete(final Object delete, final TaintedObjects taintedObjects) {
        return filterAnalyzer.findTaintedObjects(getDeleteFilter(delete), taintedObjects);
    }

    /**
     * Each delete's private filter field supplies the map to analyze.
     */
    private Map<java.lang.String, Object> getDeleteFilter(Object o) {
        return (Map<java.lang.String, Object>) DataFlowTools.getPrivateAttribute(FILTER_KEY, o);
    }
}
