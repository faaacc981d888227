package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Visitor for Kryo Serializer classes. Each concrete read(Kryo, Input, Class) passes the class
 * being read to reportSerializerRead through ForNameAdapter.
 */
public class KryoSerializerVisitor extends ClassVisitor {

    private static final String kryoReadArguments = "(Lcom/esotericsoftware/kryo/Kryo;Lcom/esotericsoftware/kryo/io/Input;Ljava/lang/Class;)";

    public KryoSerializerVisitor(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // Bridge methods only forward to the typed read, so they are left alone to report once.
        if ("read".equals(name) && desc.startsWith(kryoReadArguments) && InstrumentationHelper.isConcrete(access)
                && (access & Opcodes.ACC_BRIDGE) == 0) {
            mv = new ForNameAdapter(mv, access, name, desc);
        }

        return mv;
    }

    /**
     * Callback target for the advised read. It receives the type being read, and reportClass
     * ignores a null type.
     */
    public static void reportSerializerRead(Class<?> type) {
        DetectionReporter.getInstance()
                .reportClass("Kryo", type);
    }
}
