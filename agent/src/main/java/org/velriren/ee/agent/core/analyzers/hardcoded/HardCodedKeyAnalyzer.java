/*
 * Reports uses of hard-coded keys at instrumented key sinks. Each key usage passed to apply or
 * onKeyUsage is looked up among the hard-coded objects that HardCodedSourceAspect has collected. A
 * match goes to reportKeyUsage, which finds the calling frame, builds a location text and a hash,
 * and reports a SourceCodeVulnerability on the context loader. getInstrumentedClasses lists one
 * class for each SpecSinkType value.
 */
package org.velriren.ee.agent.core.analyzers.hardcoded;

import java.util.LinkedList;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.stack.StackStrategyFactory;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.HardCodedObject;
import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.sink.HardCodedSinkAspect;
import org.velriren.ee.dataflow.asm.aspects.source.HardCodedSourceAspect;
import org.velriren.ee.dataflow.asm.instrument.SpecSinkType;

/**
 * Analyze hard coded key usage
 *
 */
public class HardCodedKeyAnalyzer extends DataFlowAnalyzer implements Function {

    /**
     * Assigned by every constructor call, so it holds the most recently created analyzer.
     */
    public static HardCodedKeyAnalyzer instance;
    public HardCodedKeyAnalyzer() {
        super(VulnerabilityType.HARDCODED_KEY);
        instance = this;
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        List<Class<?>> result = new LinkedList<>();

        // Adds one entry per SpecSinkType value, in the order copyOfValues returns, resolved by
        // class name through loadClassOrNull.
        SpecSinkType[] values = SpecSinkType.copyOfValues();
        for (SpecSinkType value : values) {
            result.add(loadClassOrNull(value.className));
        }

        return result;
    }

    public Void onKeyUsage(final HardCodedSinkAspect.KeyUsage<?> usage) {
        HardCodedSinkAspect.KeyUsage newUsage = usage;
        // Only a key found in the source aspect's map of hard-coded objects produces a report. Any
        // other usage returns null without reporting, and null is the Void result that apply
        // passes on.
        HardCodedObject object = HardCodedSourceAspect.getHardCodedObjects().get(newUsage.getKey());
        if (object != null) {
            reportKeyUsage(newUsage, object);
        }
        return null;
    }

    void reportKeyUsage(final HardCodedSinkAspect.KeyUsage<?> usage, final HardCodedObject<?> object) {
        // The frame is resolved here, outside the Runnable, with depth 1 and ASPECT scope, using a
        // filter built from the java, javax and HDIV package prefixes.
        final StackFrame frame = StackStrategyFactory.getStrategy().locate(1,
                StackTraceStrategy.StackScope.ASPECT,
                StackTraceStrategy.create("java", "javax", LibraryPackages.HDIV.getDotted()));

        runOnContextLoader(new Runnable() {
            @Override
            public void run() {
                // Example: description "Cipher.init" and class "org.example.Keys" with field "KEY"
                // give "Cipher.init, defined at org.example.Keys field KEY". The line number is
                // appended only when there is no field name and the line is 0 or greater.
                String location = String.format("%s, defined at %s", usage.getDescription(), object.getClassName());
                if (object.getFieldName() != null) {
                    location += " field " + object.getFieldName();
                } else if (object.getLineNumber() >= 0) {
                    location += " line " + object.getLineNumber();
                }

                // When no frame was found, the report carries a null class and line -1.
                String className = (frame == null) ? null : frame.getClassName();
                int lineNumber = (frame == null) ? -1 : frame.getLineNumber();

                // The hash covers call-site class, line and usage description, so the same usage
                // from the same call site always hashes the same.
                long hash = reporter.hash(new String[]{className, Integer.toString(lineNumber), usage.getDescription()});
                SourceCodeVulnerability vul = new SourceCodeVulnerability(getId(),
                        VulnerabilitySourceInfo.EmptyVulnerabilitySourceInfo.CONFIGURATION,
                        location, ContextHolder.getHttpRequest(), className, lineNumber, getThreatScore(), hash);

                reporter.report(location, vul);
            }
        });
    }

    @Override
    public Object apply(Object t) {
        return onKeyUsage((HardCodedSinkAspect.KeyUsage<?>)t);
    }
}
