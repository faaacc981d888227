package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Marks the result of Spring HtmlUtils.htmlEscape as XSS-escaped relative to its input.
 */
public class HtmlUtilsAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = HtmlUtilsAspect.class.getName().replace(".", "/");

    public static String htmlEscape(String input, String s) {
        return markXssSecure(s, input);
    }

    /**
     * htmlEscape(input, encoding): the matcher passes both arguments and the result.
     */
    public static String htmlEscape(String input, String encoding, String s) {
        return markXssSecure(s, input);
    }
}
