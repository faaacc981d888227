package org.velriren.ee.dataflow.asm.matchers;

import java.util.HashSet;
import java.util.Set;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.StringBufferAspect;

/**
 * Redirects the StringBuffer calls that StringBufferAspect handles, with the buffer as first
 * argument; constructors from a String or CharSequence go to StringBufferAspect.init.
 */
public class StringBufferMatcher extends MethodMatcher {

    private static final String STRING_BUFFER_NAME = internalName(StringBufferAspect.class);
    private static final String OWNER = "java/lang/StringBuffer";
    private static final char[] STRING_BUFFER_DESC = classDescriptor(StringBuffer.class);

    /**
     * name + descriptor of every call that has an aspect method of the same name.
     */
    private static final Set<String> METHODS = new HashSet<String>();

    static {
        final String sb = "Ljava/lang/StringBuffer;";
        METHODS.add("append(Ljava/lang/String;)" + sb);
        METHODS.add("append(Ljava/lang/CharSequence;)" + sb);
        METHODS.add("append(Ljava/lang/StringBuffer;)" + sb);
        METHODS.add("append(Ljava/lang/CharSequence;II)" + sb);
        METHODS.add("append(Ljava/lang/Object;)" + sb);
        METHODS.add("insert(ILjava/lang/String;)" + sb);
        METHODS.add("insert(ILjava/lang/Object;)" + sb);
        METHODS.add("insert(ILjava/lang/CharSequence;)" + sb);
        METHODS.add("insert(I[C)" + sb);
        METHODS.add("insert(II)" + sb);
        METHODS.add("insert(IJ)" + sb);
        METHODS.add("insert(ID)" + sb);
        METHODS.add("insert(IF)" + sb);
        METHODS.add("insert(IC)" + sb);
        METHODS.add("insert(IZ)" + sb);
        METHODS.add("replace(IILjava/lang/String;)" + sb);
        METHODS.add("delete(II)" + sb);
        METHODS.add("deleteCharAt(I)" + sb);
        METHODS.add("substring(II)Ljava/lang/String;");
        METHODS.add("substring(I)Ljava/lang/String;");
        METHODS.add("subSequence(II)Ljava/lang/CharSequence;");
        METHODS.add("toString()Ljava/lang/String;");
        METHODS.add("setLength(I)V");
    }

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals(INIT_NAME)) {
            // new StringBuffer(s): DUP_X2 copies s under the two buffer references, so init
            // receives (s, buffer) once the constructor has run.
            if ((desc.equals("(Ljava/lang/String;)V") || desc.equals("(Ljava/lang/CharSequence;)V"))
                    && followsNewInstance(context.pendingOperands, OWNER)) {
                return matchInvokeWith(context, opcode, owner, name, desc, isInterface, STRING_BUFFER_NAME, "init",
                        "(" + desc.substring(1, desc.indexOf(')')) + "Ljava/lang/StringBuffer;)Ljava/lang/StringBuffer;", Opcodes.DUP_X2);
            }
            return false;
        }
        if (METHODS.contains(name + desc)) {
            return matchDescriptor(context, STRING_BUFFER_NAME, name, owner, STRING_BUFFER_DESC, desc, isInterface);
        }
        return false;
    }

    /**
     * Replaces a held-back append(String|Object) and the toString() right after it with one call
     * to appendToString(buffer, arg); stringDesc is the append descriptor returning String.
     */
    public static boolean appendToStringCall(MethodContext context, String stringDesc) {
        return matchDescriptor(context, STRING_BUFFER_NAME, "appendToString", OWNER, STRING_BUFFER_DESC, stringDesc, false);
    }
}
