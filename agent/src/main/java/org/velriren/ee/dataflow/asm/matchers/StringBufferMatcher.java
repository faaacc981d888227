package org.velriren.ee.dataflow.asm.matchers;

import java.util.Set;

import org.velriren.ee.dataflow.asm.aspects.propagation.StringBufferAspect;

/**
 * Redirects the StringBuffer calls that StringBufferAspect handles, with the buffer as first
 * argument; constructors from a String or CharSequence go to StringBufferAspect.init.
 */
public class StringBufferMatcher extends MethodMatcher {

    private static final String STRING_BUFFER_NAME = internalName(StringBufferAspect.class);

    private static final Set<String> METHODS = StringBuilderMatcher.methodsOf(StringBuffer.class, false);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return StringBuilderMatcher.matches(context, opcode, owner, name, desc, isInterface, STRING_BUFFER_NAME, StringBuffer.class, METHODS);
    }

    public static boolean appendToStringCall(MethodContext context, String stringDesc) {
        return StringBuilderMatcher.appendToStringCall(context, stringDesc, STRING_BUFFER_NAME, StringBuffer.class);
    }
}
