package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Marks the result of freemarker StringUtil escapers as XSS-escaped relative to their input.
 */
public class FreemarkerUtilsAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = FreemarkerUtilsAspect.class.getName().replace(".", "/");

    public static String HTMLEnc(String input, String s) {
        return markXssSecure(s, input);
    }

    public static String XMLEnc(String input, String s) {
        return markXssSecure(s, input);
    }

    public static String XHTMLEnc(String input, String s) {
        return markXssSecure(s, input);
    }

    public static String javaStringEnc(String input, String s) {
        return markXssSecure(s, input);
    }

    public static String javaScriptStringEnc(String input, String s) {
        return markXssSecure(s, input);
    }

    public static String jsonStringEnc(String input, String s) {
        return markXssSecure(s, input);
    }
}
