/*
 * Analyzes command documents that arrive as a Map. It first gathers root taints from every key and
 * string value through RootTaintCollector, then appends what collectCommand finds in the
 * command-specific parts. collectCommand checks $eval, filter, query, updates and deletes in that
 * order and returns on the first key present, so a document goes through one branch only. Non-map
 * documents are passed down the chain to the next analyzer.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.nosql.TaintUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.commons.function.Function;

/**
 * Collects tainted objects from a command document: root tainted values, eval commands, filter and query
 * documents and the "q" filters of update and delete entries.
 *
 * @see BatchQueryAnalyzer
 */
public class CommandDocumentAnalyzer extends ChainedNoSqlAnalyzer {
    private final TypedAnalyzer<Map<String, Object>> evalCollector;
    private final TypedAnalyzer<Map<String, Object>> queryCollector;
    private final RootTaintCollector rootCollector;
    private final QueryKeyExtractor queryKeyExtractor;

    public CommandDocumentAnalyzer(TypedAnalyzer<Map<String, Object>> evalCollector,
                                   TypedAnalyzer<Map<String, Object>> queryCollector,
                                   RootTaintCollector rootCollector) {
        // The update and delete branches share this extractor, which maps each entry to the map
        // under its "q" key before queryCollector analyzes it.
        queryKeyExtractor = new QueryKeyExtractor("q");
        this.evalCollector = evalCollector;
        this.queryCollector = queryCollector;
        this.rootCollector = rootCollector;
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(NoSQLDocument document, TaintedObjects taintedObjects) {
        if (!isMapDocument(document)) {
            return analyzeNext(document, taintedObjects);
        }
        Map<String, Object> doc = (Map<String, Object>) document.getDocument();
        // Root taints come first in the returned list, which is a fresh ArrayList so the command
        // results can be appended to it.
        final List<TaintedObject<?>> taintedObjectList = new ArrayList<>(rootCollector.findTaintedObjects(doc, taintedObjects));
        taintedObjectList.addAll(collectCommand(doc, taintedObjects));
        return taintedObjectList;
    }

    /**
     * A command map can be analyzed here without a NoSQLDocument wrapper; a map with none of the
     * recognised keys yields an empty list.
     */
    public List<TaintedObject<?>> collectCommand(Map<String, Object> doc, TaintedObjects taintedObjects) {
        // $eval takes precedence over every other key, and the whole command map, not only its
        // payload, goes to evalCollector.
        if (doc.containsKey("$eval")) {
            return evalCollector.findTaintedObjects(doc, taintedObjects);
        }

        Object filterObj;

        if ((filterObj = doc.get("filter")) != null) {
            return queryCollector.findTaintedObjects((Map<String, Object>) filterObj, taintedObjects);
        }

        if ((filterObj = doc.get("query")) != null) {
            Map<String, Object> queryMap = (Map<String, Object>) filterObj;
            // A query map holding any command key is treated as a wrapped command and analyzed
            // recursively, e.g. {query: {updates: [...]}} ends in the updates branch, while a
            // plain filter such as {query: {name: "x"}} goes straight to queryCollector.
            if (!queryMap.containsKey("updates")
                    && !queryMap.containsKey("deletes")
                    && !queryMap.containsKey("inserts")
                    && !queryMap.containsKey("$eval")
                    && !queryMap.containsKey("query")
                    && !queryMap.containsKey("filter")) {
                return queryCollector.findTaintedObjects(queryMap, taintedObjects);
            } else {
                // the query key holds a nested command document
                return collectCommand(queryMap, taintedObjects);
            }
        }

        // Update command contains an array of query filter which in q key
        if ((filterObj = doc.get("updates")) != null) {
            Iterable updates = (Iterable) filterObj;
            // The entries are passed to analyzeAll together with queryKeyExtractor, which maps an
            // entry to its "q" filter.
            return TaintUtils.analyzeAll(queryCollector, queryKeyExtractor, updates, taintedObjects);
        }

        // Delete command contains an array of query filter which in q key
        if ((filterObj = doc.get("deletes")) != null) {
            Iterable deletes = (Iterable) filterObj;
            return TaintUtils.analyzeAll(queryCollector, queryKeyExtractor, deletes, taintedObjects);
        }

        return Collections.emptyList();
    }

    private boolean isMapDocument(NoSQLDocument document) {
        return document.getDocument() instanceof Map;
    }

    /**
     * Function adapter that returns the map stored under a fixed key, or null when the key is
     * absent.
     */
    private static class QueryKeyExtractor implements Function {
        private final String key;

        private QueryKeyExtractor(String key) {
            this.key = key;
        }

        public Map<String, Object> extract(Map<String, Object> map) {
            return (Map<String, Object>) map.get(key);
        }

        @Override
        public Object apply(Object map) {
            return extract((Map<String, Object>) map);
        }
    }
}
