package org.velriren.ee.dataflow.asm.matchers;

import java.util.HashSet;
import java.util.Set;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.StringBuilderAspect;

/**
 * Redirects the StringBuilder calls that StringBuilderAspect handles, with the builder as first
 * argument; constructors from a String or CharSequence go to StringBuilderAspect.init.
 */
public class StringBuilderMatcher extends MethodMatcher {

    private static final String STRING_BUILDER_NAME = internalName(StringBuilderAspect.class);

    private static final Set<String> METHODS = methodsOf(StringBuilder.class, true);

    /**
     * name + descriptor of every call of the buffer class that has an aspect method of the same
     * name; append(char[], int, int) only where the aspect has one.
     */
    static Set<String> methodsOf(Class<?> buffer, boolean withCharRangeAppend) {
        final String sb = "L" + internalName(buffer) + ";";
        final Set<String> methods = new HashSet<String>();
        methods.add("append(Ljava/lang/String;)" + sb);
        methods.add("append(Ljava/lang/CharSequence;)" + sb);
        methods.add("append(Ljava/lang/StringBuffer;)" + sb);
        methods.add("append(Ljava/lang/CharSequence;II)" + sb);
        if (withCharRangeAppend) {
            methods.add("append([CII)" + sb);
        }
        methods.add("append(Ljava/lang/Object;)" + sb);
        methods.add("insert(ILjava/lang/String;)" + sb);
        methods.add("insert(ILjava/lang/Object;)" + sb);
        methods.add("insert(ILjava/lang/CharSequence;)" + sb);
        methods.add("insert(I[C)" + sb);
        methods.add("insert(II)" + sb);
        methods.add("insert(IJ)" + sb);
        methods.add("insert(ID)" + sb);
        methods.add("insert(IF)" + sb);
        methods.add("insert(IC)" + sb);
        methods.add("insert(IZ)" + sb);
        methods.add("replace(IILjava/lang/String;)" + sb);
        methods.add("delete(II)" + sb);
        methods.add("deleteCharAt(I)" + sb);
        methods.add("substring(II)Ljava/lang/String;");
        methods.add("substring(I)Ljava/lang/String;");
        methods.add("subSequence(II)Ljava/lang/CharSequence;");
        methods.add("toString()Ljava/lang/String;");
        methods.add("setLength(I)V");
        return methods;
    }

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return matches(context, opcode, owner, name, desc, isInterface, STRING_BUILDER_NAME, StringBuilder.class, METHODS);
    }

    static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface,
            String aspectName, Class<?> buffer, Set<String> methods) {
        final String bufferName = internalName(buffer);
        if (name.equals(INIT_NAME)) {
            // new StringBuilder(s): DUP_X2 copies s under the two builder references, so init
            // receives (s, builder) once the constructor has run.
            if ((desc.equals("(Ljava/lang/String;)V") || desc.equals("(Ljava/lang/CharSequence;)V"))
                    && followsNewInstance(context.pendingOperands, bufferName)) {
                return matchInvokeWith(context, opcode, owner, name, desc, isInterface, aspectName, "init",
                        "(" + desc.substring(1, desc.indexOf(')')) + "L" + bufferName + ";)L" + bufferName + ";", Opcodes.DUP_X2);
            }
            return false;
        }
        if (methods.contains(name + desc)) {
            return matchDescriptor(context, aspectName, name, owner, classDescriptor(buffer), desc, isInterface);
        }
        return false;
    }

    /**
     * Replaces a held-back append(String|Object) and the toString() right after it with one call
     * to appendToString(builder, arg); stringDesc is the append descriptor returning String.
     */
    public static boolean appendToStringCall(MethodContext context, String stringDesc) {
        return appendToStringCall(context, stringDesc, STRING_BUILDER_NAME, StringBuilder.class);
    }

    static boolean appendToStringCall(MethodContext context, String stringDesc, String aspectName, Class<?> buffer) {
        return matchDescriptor(context, aspectName, "appendToString", internalName(buffer), classDescriptor(buffer), stringDesc, false);
    }
}
