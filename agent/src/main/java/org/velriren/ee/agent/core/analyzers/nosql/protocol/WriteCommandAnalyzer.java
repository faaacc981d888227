/*
 * Handles command protocol objects that carry a non-null payload. It reads the protocol's payload
 * object and checks that object's payload type. For delete, replace and update writes, it analyzes
 * the q map of each write with the shared document analyzer. A command protocol without a payload
 * is passed on, so a later link can treat it as a plain command. Findings from all writes are
 * concatenated and duplicates are kept.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.ArrayList;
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
 * Analyze write document.
 */
public class WriteCommandAnalyzer extends ChainedNoSqlAnalyzer {

    private static final java.lang.String PAYLOAD_KEY = "payload";
    private static final java.lang.String PAYLOAD_TYPE_KEY = "payloadType";
    /**
     * Only the internal-package class name is matched here.
     */
    private static final String COMMAND_PROTOCOL_IMPL_CLASS = "com.mongodb.internal.connection.CommandProtocolImpl";
    private static final String DELETE_TYPE = "DELETE";
    private static final String REPLACE_TYPE = "REPLACE";
    private static final String UPDATE_TYPE = "UPDATE";
    private final TypedAnalyzer<Map<String, Object>> documentAnalyzer;

    public WriteCommandAnalyzer(TypedAnalyzer<Map<String, Object>> writeQueryAnalyzer) {
        this.documentAnalyzer = writeQueryAnalyzer;
    }

    private boolean isWriteCommand(final NoSQLDocument document) {
        // The class check runs first, so the reflective payload lookups happen only on that class.
        return isCommandProtocolImpl(document.getDocument()) && hasPayload(document.getDocument());
    }

    private boolean isCommandProtocolImpl(Object o) {
        return ClassUtils.hasClassName(o, COMMAND_PROTOCOL_IMPL_CLASS);
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(final NoSQLDocument document, final TaintedObjects taintedObjects) {
        if (isWriteCommand(document)) {
            // The payload object is read again here, after hasPayload has already read it once.
            return analyzeByType(getPayloadObject(document.getDocument()), taintedObjects);
        } else {
            return analyzeNext(document, taintedObjects);
        }
    }

    private List<TaintedObject<?>> analyzeByType(Object payload, final TaintedObjects taintedObjects) {
        final String payloadType = getPayloadType(payload);
        // The three handled types share one path. Any other type name returns an empty list, and
        // the document is not forwarded.
        if (DELETE_TYPE.equals(payloadType)) {
            return analyzeWrites(getPayload(payload), taintedObjects);
        } else if (REPLACE_TYPE.equals(payloadType)) {
            return analyzeWrites(getPayload(payload), taintedObjects);
        } else if (UPDATE_TYPE.equals(payloadType)) {
            return analyzeWrites(getPayload(payload), taintedObjects);
        } else {
            // other payload types are not analyzed
            return Collections.emptyList();
        }
    }

    /**
     * A null or empty list of writes gives an empty result.
     */
    private List<TaintedObject<?>> analyzeWrites(final List<Map<java.lang.String, Map<java.lang.String, Object>>> payload, final TaintedObjects taintedObjects) {
        if (CollectionUtils.isEmpty(payload)) {
            return Collections.emptyList();
        }

        final List<TaintedObject<?>> objects = new ArrayList<TaintedObject<?>>();

        for (Map<java.lang.String, Map<java.lang.String, Object>> write : payload) {
            objects.addAll(analyzeWrite(write, taintedObjects));
        }
        return objects;
    }

    private List<? extends TaintedObject<?>> analyzeWrite(final Map<java.lang.String, Map<java.lang.String, Object>> writeRequest, final TaintedObjects taintedObjects) {
        // Each write is a map of maps, and only its q entry is analyzed. For example, [{q: {a: 1},
        // u: {...}}] sends just {a: 1} to the analyzer.
        return documentAnalyzer.findTaintedObjects(writeRequest.get("q"), taintedObjects);
    }

    private String getPayloadType(Object payload) {
        // The payloadType field must hold an enum, and its constant name is what gets compared, so
        // renaming those constants changes which writes match.
        return ((Enum<?>) DataFlowTools.getPrivateAttribute(PAYLOAD_TYPE_KEY, payload)).name();
    }

    /**
     * Reads the payload field of the payload object itself, one level below the protocol's own
     * payload field.
     */
    private List<Map<java.lang.String, Map<java.lang.String, Object>>> getPayload(Object payload) {
        return (List<Map<java.lang.String, Map<java.lang.String, Object>>>) DataFlowTools
                .getPrivateAttribute(PAYLOAD_KEY, payload);
    }

    private Object getPayloadObject(Object o) {
        return DataFlowTools.getPrivateAttribute(PAYLOAD_KEY, o);
    }

    private boolean hasPayload(Object o) {
        // The field is checked for first, so its value is read only when it exists; a present but
        // null payload still counts as absent.
        return DataFlowTools.hasAttribute(PAYLOAD_KEY, o) && getPayloadObject(o) != null;
    }
}
