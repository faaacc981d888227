package org.velriren.ee.agent.core.analyzers.dataflow;

/**
 * The point of the application code where a finding is located: class, method and line.
 */
public class StackFrame {

    private String className;

    private String methodName;

    private int lineNumber;

    public StackFrame(String className, String methodName, int lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    public static StackFrame from(StackTraceElement element) {
        return new StackFrame(element.getClassName(), element.getMethodName(), element.getLineNumber());
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public String toString() {
        return className + "." + methodName + ":" + lineNumber;
    }
}
