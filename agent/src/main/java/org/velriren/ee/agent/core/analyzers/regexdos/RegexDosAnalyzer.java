/*
 * Counts character reads during regex matching and reports an excessive count as a ReDoS. apply
 * casts its argument to CharSequence, and wrap returns a CountingCharSequence when the current
 * application is enabled, or the input itself otherwise. The wrapper counts down on each charAt
 * and reports through the auditor when its budget runs out. canBlock advertises BLOCK protection.
 */
package org.velriren.ee.agent.core.analyzers.regexdos;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class RegexDosAnalyzer extends DataFlowAnalyzer implements Function {

    /**
     * Selector handed to getStackSupplier, with unbounded depth, to build the stack sent with a
     * report.
     */
    StackTraceStrategy.ElementSelector stackTraceFilter = StackTraceStrategy.create("java");
    
    public RegexDosAnalyzer() {
        super(VulnerabilityType.REGEX_DOS);
    }
    
    public CharSequence wrap(CharSequence charSequence){
        Application app = ContextHolder.getApplication();
        if(getSettings().isAppEnabled(app)) {
            // The budget is the per-application maxIterations setting, 100000 reads by default.
            // Each call builds a new wrapper, so each wrapped input starts with a full count.
            int limit = getSettings().getConfigValue(app.getName(), "maxIterations", 100000);
            return new CountingCharSequence(charSequence, limit);
        }
        return charSequence;
    }

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    } 
    
    @Override
    public List<Class<?>> getInstrumentedClasses() {
        return Arrays.<Class<?>>asList(Pattern.class);
    }

    @Override
    public Object apply(Object object) {
        return wrap((CharSequence)object);
    }

    /**
     *  Reports a ReDoS attack when the number of character reads exceeds maxIterations.
     */
    class CountingCharSequence implements CharSequence {
        
        private final CharSequence wrapped;
        private int remaining;
        
        public CountingCharSequence(CharSequence wrapped, int maxIterations) {
            this.wrapped = wrapped;
            this.remaining = maxIterations;
        }

        @Override
        public char charAt(int index) {
            // The post-decrement tests the old value. With a limit of 3, reads 1 to 3 see 3, 2 and
            // 1, read 4 sees 0 and reports, and later reads go negative, so the report fires once.
            // Only charAt counts: length, subSequence and toString pass straight through
            // uncounted.
            if(remaining-- == 0){
                auditor.report("ReDoS detected on charSequence:"+StringUtils.snippet(wrapped.toString(),20), (Supplier) getStackSupplier(Integer.MAX_VALUE, stackTraceFilter)); 
            }
            return wrapped.charAt(index);
        }

        @Override
        public int length() {
            return wrapped.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return wrapped.subSequence(start, end);
        }

        @Override
        public String toString() {
            return wrapped.toString();
        }
        
    }

}
