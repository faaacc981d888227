/*
 * Redirects static-style parseQueryString(String) calls returning FastHashtable to HtmlToolsAspect
 * under the same name. DUP copies the query String so the aspect gets the query and the result.
 */
package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.DUP;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.HtmlToolsAspect;

/**
 * Matches the parseQueryString(String) method returning
 * coldfusion.util.FastHashtable, emitting a call like
 * <code>HtmlToolsAspect.parseQueryString(query, result)</code> and casting
 * its result back to FastHashtable.
 */
public class HtmlToolsMatcher extends MethodMatcher {

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("parseQueryString") && desc.equals("(Ljava/lang/String;)Lcoldfusion/util/FastHashtable;")) {
            boolean match = matchInvokeWith(context, opcode, owner, name, desc, isInterface, HtmlToolsAspect.INTERNAL_NAME, name,
                    "(Ljava/lang/String;Ljava/util/Map;)Ljava/util/Map;", DUP);
            if (match) {
                // The aspect returns Map, so this cast restores the FastHashtable type that
                // following code uses. It is emitted only when the match succeeds.
                context.visitor.visitTypeInsn(Opcodes.CHECKCAST, "coldfusion/util/FastHashtable");
            }
            return match;
        }
        return false;
    }
}
