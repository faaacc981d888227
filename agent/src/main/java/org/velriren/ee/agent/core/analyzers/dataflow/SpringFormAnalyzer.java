/*
 * Connects Spring form handling and template output to data-flow reporting. start hooks the
 * constructor of Spring's HttpPutFormContentRequestWrapper so that each new wrapper's form values
 * are tainted as request parameters. It then activates data flow once through initOnce. Tainted
 * values reaching an output sink arrive through log, logTainted or accept, and those passing
 * isAllowed are reported with a supplier that builds the sink location when called. The supplier
 * overrides that location with the current view name and line when they are set. Subclasses narrow
 * reporting by overriding isAllowed and isViewAllowed.
 */
package org.velriren.ee.agent.core.analyzers.dataflow;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.attack.InstrumentationClassFilter;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy.ElementSelector;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.DataFlow;
import org.velriren.ee.dataflow.api.Logger;
import org.velriren.ee.dataflow.asm.aspects.source.HttpPutFormContentFilterAspect;

/**
 * Base implementation for data flow analyzers that depend on Spring form parameter
 * tainting and template-output logging.
 */
public class SpringFormAnalyzer extends DataFlowAnalyzer implements Consumer, Logger {

    final StackTraceFilters sourceResolver = new StackTraceFilters();
    DataFlow dataFlow2;
    Supplier<StackFrame> supplier;
    /**
     * Frame selector chosen per vulnerability type and used by the supplier to pick the reported
     * stack frame.
     */
    ElementSelector outputType;

    public SpringFormAnalyzer(VulnerabilityType id) {
        this(id, new InstrumentationClassFilter());
    }

    protected SpringFormAnalyzer(VulnerabilityType id, InstrumentationClassFilter filter) {
        super(id, filter);
        this.outputType = StackTraceFilters.forVulnerability(id);
        // Evaluated at report time, so the location reflects the reporting thread's stack and its
        // local data-flow state.
        supplier = new Supplier<StackFrame>() {
            
            public StackFrame createSource() {
                final StackFrame result = createLocation(outputType);
                LocalDataFlow localDataFlow = ContextHolder.getLocalDataFlow();
                if (localDataFlow.getViewName() != null) {
                    result.setClassName(localDataFlow.getViewName());
                }
                // Integer.MIN_VALUE marks that no view line was recorded, so the frame keeps its
                // own line.
                if (localDataFlow.getViewLine() != Integer.MIN_VALUE) {
                    result.setLineNumber(localDataFlow.getViewLine());
                }
                // Returns null instead of a frame when the subclass rejects the view and line.
                return isViewAllowed(result.getClassName(), result.getLineNumber()) ? result : null;
            }

            @Override
            public StackFrame get() {
                return createSource();
            }
        };
    }

    @Override
    public TaintedObjects getTaintedObjects() {
        return super.getTaintedObjects();
    }

    @Override
    public void log(TaintedObject<?> tainted) {
        // Null values are ignored; the subclass filter runs before anything is reported.
        if (tainted != null && isAllowed(tainted)) {
            reportTainted(tainted, supplier);
        }
    }

    protected boolean isAllowed(TaintedObject<?> source) {
        return true;
    }

    protected boolean isViewAllowed(String viewName, int lineNumber) {
        return true;
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        final ArrayList<Class<?>> result = new ArrayList<>();
        // PRODUCTION returns an empty list, NORMAL adds only Throwable, and every other mode adds
        // the two file-system classes as well.
        if (ContextHolder.getWorkingMode() != WorkingMode.PRODUCTION) {
            if (ContextHolder.getWorkingMode() != WorkingMode.NORMAL) {
                addClassIfPresent(result, "java.io.UnixFileSystem");
                addClassIfPresent(result, "java.io.Win32FileSystem");
            }
            addClassIfPresent(result, "java.lang.Throwable");
        }
        return result;
    }

    private void addClassIfPresent(final List<Class<?>> result, String className) {
        try {
            // Any failure, such as a file-system class absent on the running platform, just leaves
            // that class out.
            result.add(Class.forName(className));
        } catch (Exception e) {
            // class is not present, skip it
        }
    }

    @Override
    public void start(Instrumentation instrumentation) {
        super.start(instrumentation);
        // The aspect receives a consumer that calls taintFormParameters with each newly
        // constructed wrapper.
        instrumentConstructor(LibraryPackages.SPRING.resolve("/web/filter/HttpPutFormContentFilter$HttpPutFormContentRequestWrapper"), 
                new HttpPutFormContentFilterAspect(FormTaintingConsumer.create(this)));
        initOnce(instrumentation);
    }

    /**
     * Taints every value of the request wrapper's "formParameters" map as a request parameter.
     */
    void taintFormParameters(TaintedObjects o, Object spreq) {
        Class<?> cls = spreq.getClass();
        try {
            // getDeclaredField does not search superclasses, so a subclass of the wrapper throws
            // NoSuchFieldException, which is caught and logged below.
            Field fld = cls.getDeclaredField("formParameters");
            fld.setAccessible(true);
            Map<String, List<String>> map = (Map<String, List<String>>) fld.get(spreq);
            for (Map.Entry<String, List<String>> e: map.entrySet()) {
                List<String> val = e.getValue();
                // Null lists are skipped; each value of a multi-valued key is tainted separately
                // under the same key name.
                if (val != null) {
                    for (String v: val) {
                        o.addCharSequence(e.getKey(), v, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);

                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way leaves earlier values tainted and skips the rest.
            log.error("Error tainting Spring parameters", e);
        }

    }

    public void logTainted(TaintedObject<?> tainted) {
        log(tainted);
    }

    @Override
    public void accept(Object t) {
        // Assumes a TaintedObject; any other argument throws ClassCastException.
        logTainted((TaintedObject<?>) t);
    }

}
