package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Marks the result of unbescape HtmlEscape escapers as XSS-escaped relative to their input.
 */
public class HtmlEscapeAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = HtmlEscapeAspect.class.getName().replace(".", "/");

    public static String escapeHtml4Xml(String input, String s) {
        return markXssSecure(s, input);
    }

    public static String escapeHtml5(String input, String s) {
        return markXssSecure(s, input);
    }

    public static String escapeHtml5Xml(String input, String s) {
        return markXssSecure(s, input);
    }
}
