package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Marks the result of Struts ResponseUtils.filter as XSS-escaped relative to its input.
 */
public class ResponseUtilsAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = ResponseUtilsAspect.class.getName().replace(".", "/");

    public static String filter(String input, String s) {
        return markXssSecure(s, input);
    }
}
