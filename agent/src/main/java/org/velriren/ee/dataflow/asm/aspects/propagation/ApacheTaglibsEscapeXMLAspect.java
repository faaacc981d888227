/*
 * Hooks tag-library XML handling: escape passes the result and the input to markXssSecure, while
 * emit passes only its input string to markSqlSecure.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import javax.servlet.jsp.JspWriter;

public class ApacheTaglibsEscapeXMLAspect extends DataFlowTools {
    public static String escape(String input, String s) {
        return markXssSecure(s, input);
    }

    public static void emit(String input, JspWriter popen) {
        markSqlSecure(input);
    }
}
