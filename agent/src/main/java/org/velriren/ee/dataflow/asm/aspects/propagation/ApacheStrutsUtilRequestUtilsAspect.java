/*
 * Hooks URL encoding so that the encoded result s and its input go to markXssSecure, whose value
 * is returned.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

public class ApacheStrutsUtilRequestUtilsAspect extends DataFlowTools {
	public static final String INTERNAL_NAME = ApacheStrutsUtilRequestUtilsAspect.class.getName().replace(".", "/");

    public static String encodeURL(String input, String s){
        return markXssSecure(s, input);
    }
}
