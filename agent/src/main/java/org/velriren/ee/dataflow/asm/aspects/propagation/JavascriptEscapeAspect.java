package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Marks the result of unbescape JavaScriptEscape.escapeJavaScript as XSS-escaped relative to its input.
 */
public class JavascriptEscapeAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = JavascriptEscapeAspect.class.getName().replace(".", "/");

    public static String escapeJavaScript(String input, String s) {
        return markXssSecure(s, input);
    }
}
