/*
 * Detects padding oracle behaviour by instrumenting the BadPaddingException constructor so that
 * each construction runs PaddingOracleCheckTask, which calls checkBadPadding. That check counts
 * occurrences inside HTTP requests through a WindowTimeBasedEventChecker. The checker is
 * configured by the same PaddingOracleConfig object that getConfig, getStatus and getState return.
 * A report is made when the checker signals.
 */
package org.velriren.ee.agent.core.analyzers.vulnerabilities.padding;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.WindowTimeBasedEventChecker;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.sink.BadPaddingExceptionAspect;

public class PaddingOracleAnalyzer extends DataFlowAnalyzer {
    private final WindowTimeBasedEventChecker<String> eventChecker;

    /**
     * This stack trace selector is built from the java, com.sun and LibraryPackages dotted
     * prefixes and is passed to aspectSupplier when a report is made.
     */
    private final StackTraceStrategy.ElementSelector ignoredPackages = StackTraceStrategy.create("java", "com.sun", LibraryPackages.HDIV.getDotted());

    public PaddingOracleAnalyzer() {
        super(VulnerabilityType.PADDING_ORACLE, new PaddingOracleConfig());
        // Must run after the super constructor, since getConfig casts the state set there to
        // PaddingOracleConfig.
        eventChecker = new WindowTimeBasedEventChecker<String>(getConfig());
    }

    public PaddingOracleConfig getConfig() {
        return (PaddingOracleConfig) super.getState();
    }

    @Override
    public void start(Instrumentation instrumentation) {
        super.start(instrumentation);
        // Runs after super.start, so the base analyzer has started before the constructor hook is
        // installed.
        instrumentConstructor("javax/crypto/BadPaddingException",
                new BadPaddingExceptionAspect(PaddingOracleCheckTask.create(this)));
    }

    // reports a padding oracle when bad padding errors during requests exceed the configured rate
    void checkBadPadding() {
        // Exceptions constructed while no HTTP request is current are not counted at all.
        if (ContextHolder.getHttpRequest() != null) {
            eventChecker.startCheck();
            // All events share one key, the exception's simple class name, so every bad padding
            // error counts against the same window.
            if (eventChecker.check(BadPaddingException.class.getSimpleName())) {
                reporter.report("Padding Oracle found", aspectSupplier(ignoredPackages));
            }
        }
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        return Arrays.<Class<?>>asList(BadPaddingException.class);
    }

    @Override
    public AnalyzerStatus getStatus() {
        return getConfig();
    }

    @Override
    public AttackAnalyzer getState() {
        return getConfig();
    }
}
