/*
 * Taint-checks strings that reach reflection. As a Function, each applied object is cast to
 * String, passed to checkTainted and handed back unchanged, so the caller keeps its own value.
 * Class is the one class it asks to instrument, and start runs the parent's startup before
 * initOnce.
 */
package org.velriren.ee.agent.core.analyzers.reflection;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class ReflectionInjectionAnalyzer extends DataFlowAnalyzer implements Function {
    
    public ReflectionInjectionAnalyzer() {
        super(VulnerabilityType.REFLECTION_INJECTION);
    }
    
    @Override
    public List<Class<?>> getInstrumentedClasses() {
        return Arrays.<Class<?>>asList(Class.class);
    }
    
    @Override
    public void start(Instrumentation instrumentation) {
        super.start(instrumentation);
        initOnce(instrumentation);
    }
    
    /**
     * The string is returned unchanged. The only effect is the taint check.
     */
    public String checkReflectionInput(final String s) {
        checkTainted((Object) s);
        return s;
    }
    
    @Override
    public Object apply(Object object) {
        // A non-String argument fails this cast with a ClassCastException before any taint check
        // runs.
        return checkReflectionInput((String)object);   
    }
    
}
