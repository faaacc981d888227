package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;

/**
 * Pushes the operands of the enter/exit advice of an instance method
 * (AdviceClassVisitor.ENTER_ARGUMENT_TYPES / EXIT_ARGUMENT_TYPES) and then runs the invoke.
 */
public class AdviceCallEmitter {

    /**
     * Pushes owner, name, the method's arguments boxed into an Object[] and the class loader of
     * "this", then runs invoke. Arguments are read from slot 1 on, so the method must not be static.
     */
    public static void emitWithArgs(Runnable invoke, MethodVisitor mv, String owner, String name, String desc) {
        mv.visitLdcInsn(owner);
        mv.visitLdcInsn(name);
        pushArguments(mv, desc);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;", false);
        invoke.run();
    }

    /**
     * Pushes the method's arguments boxed into a new Object[] (compared element by element with the
     * array pushed on entry) and the key, then runs invoke. The operand stack is left as it was, so
     * this is safe before a return or a throw.
     */
    public static void emitCall(Runnable invoke, MethodVisitor mv, String key, String desc) {
        pushArguments(mv, desc);
        mv.visitLdcInsn(key);
        invoke.run();
    }

    /**
     * Builds an Object[] from the arguments of an instance method with the given descriptor;
     * primitives are boxed with their valueOf.
     */
    static void pushArguments(MethodVisitor mv, String desc) {
        final Type[] types = Type.getArgumentTypes(desc);
        pushInt(mv, types.length);
        mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        int slot = 1;
        for (int i = 0; i < types.length; i++) {
            final Type type = types[i];
            mv.visitInsn(Opcodes.DUP);
            pushInt(mv, i);
            mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot);
            box(mv, type);
            mv.visitInsn(Opcodes.AASTORE);
            slot += type.getSize();
        }
    }

    private static void box(MethodVisitor mv, Type type) {
        final String wrapper;
        switch (type.getSort()) {
            case Type.BOOLEAN:
                wrapper = "java/lang/Boolean";
                break;
            case Type.CHAR:
                wrapper = "java/lang/Character";
                break;
            case Type.BYTE:
                wrapper = "java/lang/Byte";
                break;
            case Type.SHORT:
                wrapper = "java/lang/Short";
                break;
            case Type.INT:
                wrapper = "java/lang/Integer";
                break;
            case Type.FLOAT:
                wrapper = "java/lang/Float";
                break;
            case Type.LONG:
                wrapper = "java/lang/Long";
                break;
            case Type.DOUBLE:
                wrapper = "java/lang/Double";
                break;
            default:
                // objects and arrays are stored as they are
                return;
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "valueOf", "(" + type.getDescriptor() + ")L" + wrapper + ";", false);
    }

    private static void pushInt(MethodVisitor mv, int value) {
        if (value >= -1 && value <= 5) {
            mv.visitInsn(Opcodes.ICONST_0 + value);
        } else if (value <= Byte.MAX_VALUE) {
            mv.visitIntInsn(Opcodes.BIPUSH, value);
        } else {
            mv.visitIntInsn(Opcodes.SIPUSH, value);
        }
    }
}
