/*
 * Sends every call named toString, whatever its owner or descriptor, to the CharSequenceAspect
 * method of the same name. The aspect's descriptor is the call's own with a CharSequence receiver
 * put in front.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.propagation.CharSequenceAspect;

/**
 * Matches the toString method name, calling
 * <code>CharSequenceAspect.toString(charSequenceRef)</code>.
 */
public class CharSequenceMatcher2 extends MethodMatcher {

    private static final String CHARSEQUENCE_NAME = internalName(CharSequenceAspect.class);
    /**
     * Open descriptor prefix that insertReceiver puts before the call's arguments:
     * ()Ljava/lang/String; becomes (Ljava/lang/CharSequence;)Ljava/lang/String;.
     */
    private static final char[] CHARSEQUENCE_DESC = "(Ljava/lang/CharSequence;".toCharArray();

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("toString")) {
            return matchDescriptor(context, CHARSEQUENCE_NAME, name, owner, CHARSEQUENCE_DESC, desc, isInterface);
        }
        return false;
    }
}
