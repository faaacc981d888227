package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Marks the result of Spring JavaScriptUtils.javaScriptEscape as XSS-escaped relative to its input.
 */
public class JavaScriptUtilsAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = JavaScriptUtilsAspect.class.getName().replace(".", "/");

    public static String javaScriptEscape(String input, String s) {
        return markXssSecure(s, input);
    }
}
