/*
 * Walks a document recursively and returns every root taint found among its keys and string
 * values. Nested maps and iterables are descended into, while numbers, booleans and null values
 * add nothing. A taint is kept only if TaintedObjects returns one for the string and that taint
 * reports isRoot.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

/**
 * Collect root tainted objects from the keys and string values of a document.
 */
public class RootTaintCollector implements TypedAnalyzer<Map<String, Object>> {
    @Override
    public List<TaintedObject<?>> findTaintedObjects(Map<String, Object> document, TaintedObjects taintedObjects) {
        final List<TaintedObject<?>> result = new ArrayList<>();
        for (Map.Entry<String, Object> expression : document.entrySet()) {
            result.addAll(collectKey(expression.getKey(), taintedObjects));
            result.addAll(collectValue(expression.getValue(), taintedObjects));
        }
        return result;
    }

    private List<TaintedObject<?>> collectKey(String key, TaintedObjects taintedObjects) {
        TaintedObject<?> keyTaint = findRootTaint(key, taintedObjects);
        // Each string yields zero or one result, e.g. {"user": "abc", "age": 3} can give at most
        // two entries, for "user" and "abc", and none for 3.
        return keyTaint != null ? Collections.<TaintedObject<?>>singletonList(keyTaint) : Collections.<TaintedObject<?>>emptyList();
    }

    private List<TaintedObject<?>> collectIterable(Iterable<Object> iter, TaintedObjects taintedObjects) {
        final List<TaintedObject<?>> result = new ArrayList<>();
        for (Object value : iter) {
            result.addAll(collectValue(value, taintedObjects));
        }
        return result;
    }

    private List<TaintedObject<?>> collectValue(Object value, TaintedObjects taintedObjects) {
        if (value instanceof String) {
            return collectKey((String) value, taintedObjects);
        }
        if (value instanceof Map) {
            // Maps recurse through the public entry point, so nested keys are checked exactly like
            // top-level ones.
            return findTaintedObjects((Map<String, Object>) value, taintedObjects);
        }
        if (value instanceof Iterable) {
            return collectIterable((Iterable<Object>) value, taintedObjects);
        }
        return Collections.emptyList();
    }

    private TaintedObject<?> findRootTaint(String s, TaintedObjects taintedObjects) {
        TaintedObject<?> taintedObject = taintedObjects.get(s);
        // A non-root taint is treated the same as no taint.
        if (taintedObject != null && taintedObject.isRoot()) {
            return taintedObject;
        }
        return null;
    }
}
