package org.velriren.ee.commons.agent.services.dataflow;

/**
 * The instrumented method being executed and the application method calling it, for call profiling.
 */
public class CallerInfo {

    final String executedClassMethod;

    final String callerClassMethod;

    final String callerClassMethodDetail;

    StackTraceElement[] stacks;

    public CallerInfo(final String executedClassMethod, final String callerClassMethod, final String callerClassMethodDetail) {
        this.executedClassMethod = executedClassMethod;
        this.callerClassMethod = callerClassMethod;
        this.callerClassMethodDetail = callerClassMethodDetail;
    }

    /**
     * True when the other info names the same executed method and the same caller.
     */
    public boolean isSameCaller(final CallerInfo other) {
        return other != null && equal(executedClassMethod, other.executedClassMethod)
                && equal(callerClassMethod, other.callerClassMethod);
    }

    private static boolean equal(final String s1, final String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public void setStacks(final StackTraceElement[] stacks) {
        this.stacks = stacks;
    }

    @Override
    public String toString() {
        return "CallerInfo [executed=" + executedClassMethod + ", caller=" + callerClassMethod + ", detail="
                + callerClassMethodDetail + "]";
    }
}
