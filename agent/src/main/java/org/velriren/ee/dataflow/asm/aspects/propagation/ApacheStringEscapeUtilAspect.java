/*
 * Provides taint callbacks for string escaping methods; each callback receives the original input
 * and the escaped result s. Most of them pass the result first and the input second to
 * markXssSecure and return its value. escapeJson instead copies the input's taint onto the result
 * itself.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.escape.JsonEscaper;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

public class ApacheStringEscapeUtilAspect extends DataFlowTools {
	public static final String INTERNAL_NAME = ApacheStringEscapeUtilAspect.class.getName().replace(".", "/");

	public static String escapeHtml4(String input, String s){
		return markXssSecure(s, input);
	}

	public static String escapeHtml3(String input, String s){
		return markXssSecure(s, input);
	}

	public static String escapeHtml(String input, String s){
		return markXssSecure(s, input);
	}

	// escapeXml
	public static String escapeXml(String input, String s){
		return markXssSecure(s, input);
	}

    public static String escapeXml10(String input, String s){
        return markXssSecure(s, input);
    }
    public static String escapeXml11(String input, String s){
        return markXssSecure(s, input);
    }

    // escapeJavaScript
    public static String escapeJavaScript(String input, String s){
        return markXssSecure(s, input);
    }

    public static String escapeJava(String input, String s){
        return markXssSecure(s, input);
    }

    public static String escapeEcmaScript(String input, String s){
        return markXssSecure(s, input);
    }

    /**
     * Acts only when a tainted-object registry is present and the input is tracked in it;
     * otherwise s is returned unchanged.
     */
    public static String escapeJson(String input, String s){
        TaintedObjects objects = ContextHolder.getTaintedObjects();
        if (objects != null) {
            TaintedObject tObj = objects.get(input);
            if (tObj != null) {
                // Re-escapes the input locally. Only when that copy equals s is s tainted from the
                // input's record, using the ranges of the copy's own record. Otherwise the input,
                // result and copy are printed to standard error and s stays unmarked.
                String custom = JsonEscaper.escapeJson(input);
                if (custom.equals(s)) {
                    objects.taintIfInputIsTainted(tObj, s, true, objects.get(custom).getRanges().toArray(new Range[] {}));
                } else {
                    System.err.println("Input:" + input + " Result:" + s + " custom:" + custom);
                }
            }
        }
        return s;
    }
}
