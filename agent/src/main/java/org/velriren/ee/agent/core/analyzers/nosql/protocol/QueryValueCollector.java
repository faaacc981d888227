/*
 * Gathers candidate operands from a query filter and asks TaintUtils.collectDeeplyTainted which of
 * them are tainted. collectKeysAndValues walks maps and iterables recursively and records every
 * map key at any depth, while scalar leaves add nothing. collectOperands adds to that the raw
 * value of a top-level $where and, for $and, $or and $nor whose value is a List, the operands of
 * each sub-filter.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import libv.org.apache.commons.collections.MapUtils;

import org.velriren.ee.agent.core.analyzers.nosql.TaintUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

/**
 * Collects the keys and values of a query filter, descending into logical operators.
 */
public class QueryValueCollector implements TypedAnalyzer<Map<String, Object>> {
    private static final String AND_KEY = "$and";
    private static final String OR_KEY = "$or";
    private static final String NOR_KEY = "$nor";
    private static final String WHERE_KEY = "$where";

    @Override
    public List<TaintedObject<?>> findTaintedObjects(Map<String, Object> filter, TaintedObjects objects) {
        // MapUtils.isEmpty is true for null as well as for an empty map, so either case returns an
        // empty list without consulting the tainted objects.
        if (MapUtils.isEmpty(filter)) {
            return Collections.emptyList();
        }
        return TaintUtils.collectDeeplyTainted(collectOperands(filter), objects);
    }

    private List<Object> collectOperands(Map<String, Object> filter) {
        // Example: {"name": {"$eq": "x"}} gives ["name", "$eq"]; {"$or": [{"a": 1}, {"b": 2}]}
        // gives ["$or", "a", "b"] here, then "a" and "b" again from the sub-filter recursion
        // below.
        final List<Object> operands = new ArrayList<>(collectKeysAndValues(filter));
        for (Map.Entry<String, Object> expression : filter.entrySet()) {
            String key = expression.getKey();
            Object value = expression.getValue();
            // $where takes a JavaScript expression as value
            if (WHERE_KEY.equals(key)) {
                operands.add(value);
                continue;
            }
            // A logical operator whose value is not a List contributes only its key and nested
            // keys.
            if (isLogicalOperator(key) && value instanceof List) {
                List<Map<String, Object>> subFilters = (List<Map<String, Object>>) value;
                for (Map<String, Object> subFilter : subFilters) {
                    operands.addAll(collectOperands(subFilter));
                }
            }
        }
        return operands;
    }

    private List<Object> collectValue(Object value) {
        if (value instanceof Map) {
            return collectKeysAndValues((Map<String, Object>) value);
        }
        if (value instanceof Iterable) {
            return collectIterable((Iterable<Object>) value);
        }
        // value can be a string/number/null
        return Collections.emptyList();
    }

    private List<Object> collectIterable(Iterable<Object> iter) {
        final List<Object> result = new ArrayList<>();
        for (Object value : iter) {
            result.addAll(collectValue(value));
        }
        return result;
    }

    private List<Object> collectKeysAndValues(Map<String, Object> map) {
        final List<Object> result = new ArrayList<>();
        for (Map.Entry<String, Object> expression : map.entrySet()) {
            result.add(expression.getKey());
            result.addAll(collectValue(expression.getValue()));
        }
        return result;
    }

    private static boolean isLogicalOperator(String s) {
        return AND_KEY.equals(s) || OR_KEY.equals(s) || NOR_KEY.equals(s);
    }
}
