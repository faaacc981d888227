/*
 * Handles MongoDB command protocol objects by reading their private command map and analyzing only
 * the parts that can carry values. These are the filter of a find, the query of a findAndModify,
 * or the script and arguments of an $eval. Filter and query maps go to the shared document
 * analyzer, and $eval commands go to the eval analyzer. A recognised protocol whose command
 * matches none of these gives an empty list and is not forwarded down the chain.
 */
package org.velriren.ee.agent.core.analyzers.nosql.protocol;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.ClassUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Analyze the command protocol document.
 */
public class CommandProtocolAnalyzer extends ChainedNoSqlAnalyzer {

    /**
     * Both the older package name and the internal package name of the protocol class are
     * accepted.
     */
    private static final String COMMAND_PROTOCOL_CLASS = "com.mongodb.connection.CommandProtocol";
    private static final String COMMAND_PROTOCOL_IMPL_CLASS = "com.mongodb.internal.connection.CommandProtocolImpl";
    private static final String COMMAND_KEY = "command";
    private static final String FILTER_KEY = "filter";
    private static final String FIND_KEY = "find";
    private static final String QUERY_KEY = "query";
    private static final String FIND_AND_MODIFY_LOWER_KEY = "findandmodify";
    private static final String FIND_AND_MODIFY_KEY = "findAndModify";
    private static final String EVAL_KEY = "$eval";

    private final TypedAnalyzer<Map<String, Object>> documentAnalyzer;
    private final TypedAnalyzer<Map<String, Object>> evalAnalyzer;

    public CommandProtocolAnalyzer(TypedAnalyzer<Map<String, Object>> documentAnalyzer,
                                   TypedAnalyzer<Map<String, Object>> evalAnalyzer) {
        this.documentAnalyzer = documentAnalyzer;
        this.evalAnalyzer = evalAnalyzer;
    }

    private boolean isCommandProtocol(final NoSQLDocument document) {
        return ClassUtils.hasClassName(document.getDocument(), COMMAND_PROTOCOL_CLASS, COMMAND_PROTOCOL_IMPL_CLASS);
    }

    @Override
    public List<TaintedObject<?>> findTaintedObjects(final NoSQLDocument document, TaintedObjects taintedObjects) {
        if (isCommandProtocol(document)) {
            return analyzeCommand(getCommand(document.getDocument()), taintedObjects);
        } else {
            return analyzeNext(document, taintedObjects);
        }
    }

    /**
     * A command value that is not a Map fails the cast here.
     */
    private Map<String, Object> getCommand(Object o) {
        return (Map<String, Object>) DataFlowTools.getPrivateAttribute(COMMAND_KEY, o);
    }

    /**
     * Checks run in a fixed order and the first hit wins, so a command holding both find and $eval
     * is analyzed only as a find.
     */
    private List<TaintedObject<?>> analyzeCommand(Map<String, Object> command, TaintedObjects taintedObjects) {

        if (command.containsKey(FIND_KEY)) {
            return analyzeFind(command, taintedObjects);
        }
        if (isFindAndModify(command)) {
            return analyzeFindAndModify(command, taintedObjects);
        }
        if (command.containsKey(EVAL_KEY)) {
            return evalAnalyzer.findTaintedObjects(command, taintedObjects);
        }
        return Collections.emptyList();
    }

    private boolean isFindAndModify(Map<String, Object> command) {
        // Either spelling of the key is enough for a match.
        return command.containsKey(FIND_AND_MODIFY_LOWER_KEY) || command.containsKey(FIND_AND_MODIFY_KEY);
    }

    private List<TaintedObject<?>> analyzeFind(Map<String, Object> command, TaintedObjects taintedObjects) {
        // The filter value is passed as is, so a find without one hands null to the document
        // analyzer.
        return documentAnalyzer.findTaintedObjects((Map<String, Object>) command.get(FILTER_KEY), taintedObjects);
    }

    private List<TaintedObject<?>> analyzeFindAndModify(Map<String, Object> command, TaintedObjects taintedObjects) {
        // For findAndModify the criteria are read from query instead of filter.
        return documentAnalyzer.findTaintedObjects((Map<String, Object>) command.get(QUERY_KEY), taintedObjects);
    }
}
