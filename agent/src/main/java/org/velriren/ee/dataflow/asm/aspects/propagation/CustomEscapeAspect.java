package org.velriren.ee.dataflow.asm.aspects.propagation;

/**
 * Marks the result of custom escaping methods as XSS secure.
 */
public class CustomEscapeAspect extends DataFlowTools {

    /**
     * markXssSecure takes the result first and the input second. The result is marked only when
     * the input property is tainted.
     */
    public static String escape(String property, String returnValue) {
        return markXssSecure(returnValue, property);
    }

    /**
     * For two-argument escapers such as a scanner's trim(original, cleaned): marked from the first.
     */
    public static String escape(String property, String other, String returnValue) {
        return markXssSecure(returnValue, property);
    }
}
