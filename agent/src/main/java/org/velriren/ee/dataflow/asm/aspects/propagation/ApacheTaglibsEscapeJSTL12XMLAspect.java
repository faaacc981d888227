/*
 * Hooks XML escaping so that the escaped result s and its input go to markXssSecure, whose value
 * is returned.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

public class ApacheTaglibsEscapeJSTL12XMLAspect extends DataFlowTools {
    public static final String INTERNAL_NAME = ApacheTaglibsEscapeJSTL12XMLAspect.class.getName().replace(".", "/");

    public static String escapeXml(String input, String s) {
        return markXssSecure(s, input);
    }
}
