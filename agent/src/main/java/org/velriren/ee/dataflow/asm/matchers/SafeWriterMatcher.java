package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.io.SafeWriterAspect;
import org.velriren.ee.dataflow.asm.core.checks.Callbacks;

/**
 * Matches SafeWriter.append(String): the String goes through
 * <code>SafeWriterAspect.append(toAdd)</code> first, then the original append is emitted on its
 * result.
 */
public class SafeWriterMatcher extends MethodMatcher {

    private static final String SAFE_WRITER_NAME = internalName(SafeWriterAspect.class);

    public static boolean matches(MethodContext context, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("append") && desc.startsWith("(Ljava/lang/String;)")) {
            // Nothing runs before the aspect call; the original call, with the opcode recorded in
            // the context, is re-emitted after it.
            return matchWithAction(Callbacks.of(null).andThen(invokeRunnable(context, context.opcode, owner, name, desc, isInterface)),
                    context, SAFE_WRITER_NAME, name, owner, desc, "(Ljava/lang/String;)Ljava/lang/String;", isInterface);
        }
        return false;
    }
}
