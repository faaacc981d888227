package org.velriren.ee.agent.core.analyzers.nosql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.SpringFormAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.CommandAnalyzer;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Implements a {@link org.velriren.ee.commons.analyzers.CommandAnalyzer}.
 * <p> It create an analyzer chain for all the supported protocols sending toward the MongoDB.
 */
public class NoSqlInjectionAnalyzer extends SpringFormAnalyzer implements CommandAnalyzer,
        org.velriren.ee.commons.function.Function {

    /**
     * Lower bound on the stack depth captured for a finding. With maxStackDepth 20 the depth is
     * 50; with 80 it stays 80.
     */
    private static final int MIN_CAPACITY = 50;
    private final NoSqlDocumentAnalyzer analyzerChain;

    public NoSqlInjectionAnalyzer() {
        // The chain is built once per analyzer instance and reused for every document it scans.
        this(new NoSqlAnalyzerChainFactory().buildChain());
    }

    private NoSqlInjectionAnalyzer(NoSqlDocumentAnalyzer analyzerChain) {
        super(VulnerabilityType.NO_SQL_INJECTION);
        this.analyzerChain = analyzerChain;
    }

    /**
     * <p> Checks for a tainted documents with an injection payload.
     *
     * @param document The written {@link NoSQLDocument} by user code
     * @param taintedObjects tainted objects to check the document against
     * @return the list of found {@link TaintedObject}. Otherwise an empty {@link List}
     */
    public List<TaintedObject<?>> analyzeDocument(NoSQLDocument document, TaintedObjects taintedObjects) {
        // Only MongoDB documents go through the chain. Any other type yields an empty list without
        // being scanned.
        if (document.getType() == NoSQLDocument.Type.MONGO_DB) {
            return analyzerChain.findTaintedObjects(document, taintedObjects);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * <p> Scans the given document for a vulnerability and records if needed.
     *
     * @param document The document which validity should be verified.
     */
    public NoSQLDocument scanDocument(NoSQLDocument document) {
        // Tainted objects come from the current context. If they are null, the chain head returns
        // an empty list.
        List<Object> taintedValues = nonNullValues(analyzeDocument(document, ContextHolder.getTaintedObjects()));

        recordTaintedList(taintedValues);

        // The document is returned unchanged, so apply() can pass it through to the caller.
        return document;
    }

    /**
     * Get a list of vulnerable values
     *
     * @param taintedObjects the tainted objects found in the document
     * @return the non-null values of the given tainted objects
     */
    private List<Object> nonNullValues(List<TaintedObject<?>> taintedObjects) {
        List<Object> values = new ArrayList<Object>(taintedObjects.size());
        for (TaintedObject<?> object : taintedObjects) {
            // Tainted objects with a null value are dropped, so only non-null values are recorded.
            if (object.getValue() != null) {
                values.add(object.getValue());
            }
        }

        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Supplier<StackFrame> aspectSupplier(StackTraceStrategy.ElementSelector elementSelector) {
        return createAspectSupplier(Math.max(MIN_CAPACITY, StackTraceStrategy.maxStackDepth), elementSelector);
    }

    @Override
    public Object apply(Object o) {
        // Any argument that is not a NoSQLDocument throws ClassCastException.
        return scanDocument((NoSQLDocument) o);
    }

    @Override
    public List analyze(Object o, TaintedObjects taintedObjects) {
        return analyzeDocument((NoSQLDocument) o, taintedObjects);
    }
}
