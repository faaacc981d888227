package org.velriren.ee.dataflow.asm.matchers;

import java.io.ObjectInputStream;

import org.velriren.ee.dataflow.asm.aspects.sink.io.ObjectInputStreamAspect;

/**
 * Matches ObjectInputStream.readObject, calling
 * <code>ObjectInputStreamAspect.readObject(stream)</code>.
 */
public class ObjectInputStreamMatcher extends MethodMatcher {

    private static final String OBJECT_INPUT_STREAM_NAME = internalName(ObjectInputStreamAspect.class);
    private static final char[] OBJECT_INPUT_STREAM_DESC = classDescriptor(ObjectInputStream.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("readObject") && desc.equals("()Ljava/lang/Object;")) {
            return matchDescriptor(context, OBJECT_INPUT_STREAM_NAME, name, owner, OBJECT_INPUT_STREAM_DESC, desc, isInterface);
        }
        return false;
    }
}
