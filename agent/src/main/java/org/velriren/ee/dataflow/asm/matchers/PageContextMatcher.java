/*
 * Matches setCurrentLineNo(int) on any owner and calls the CFNeoPageContextAspect method of the
 * same name. Its descriptor (Ljava/lang/Object;I)V comes from putting an Object receiver in front
 * of (I)V.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.propagation.CFNeoPageContextAspect;

/**
 * Matches the setCurrentLineNo(int) method, emitting a call like
 * <code>CFNeoPageContextAspect.setCurrentLineNo(pageContextRef, lineNo)</code>.
 */
public class PageContextMatcher extends MethodMatcher {

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("setCurrentLineNo") && desc.equals("(I)V")) {
            return matchDescriptor(context, CFNeoPageContextAspect.INTERNAL_NAME,
            		name, owner, RECEIVER_DESC, desc, isInterface);
        }
        return false;
    }
}
