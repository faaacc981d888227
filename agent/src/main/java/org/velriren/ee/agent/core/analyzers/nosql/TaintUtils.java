/*
 * Shared helpers for analyzers. One checks a list of raw values against the tainted objects of a
 * request. The other runs an analyzer over each document of an iterable and joins the results.
 */
package org.velriren.ee.agent.core.analyzers.nosql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Utility methods for {@link TaintAnalyzer}.
 */
public class TaintUtils {

    public static List<TaintedObject<?>> collectDeeplyTainted(List<Object> payloads, TaintedObjects taintedObjects) {
        // A null tainted-object store, or a null or empty payload list, returns an empty list
        // without any lookup.
        if (taintedObjects == null || !hasItems(payloads)) {
            return Collections.emptyList();
        }

        // A set merges a tainted object that is reached from several payloads into one entry, so
        // the result has no duplicates but also no defined order.
        final Set<TaintedObject<?>> objects = new HashSet<TaintedObject<?>>();
        for (Object query : payloads) {
            objects.addAll(DataFlowTools.findDeeplyTainted(taintedObjects, query, VulnerabilityOrigin.REQUEST));
        }
        return new ArrayList<TaintedObject<?>>(objects);
    }

    private static boolean hasItems(List<Object> payloads) {
        return payloads != null && !payloads.isEmpty();
    }

    public static <T, I extends Iterable<T>> List<TaintedObject<?>> analyzeAll(TaintAnalyzer<T> analyzer,
                                                                               Function<T, T> transform, I documents,
                                                                               TaintedObjects taintedObjects) {
        List<TaintedObject<?>> objects = new ArrayList<TaintedObject<?>>();
        for (T document : documents) {
            // Each document passes through transform before analysis; results are concatenated in
            // document order and duplicates are kept.
            objects.addAll(analyzer.findTaintedObjects(transform.apply(document), taintedObjects));
        }
        return objects;
    }

}
