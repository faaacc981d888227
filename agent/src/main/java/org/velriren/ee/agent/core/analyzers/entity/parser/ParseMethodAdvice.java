package org.velriren.ee.agent.core.analyzers.entity.parser;

import lib.org.objectweb.asm.Label;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.AdviceAdapter;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.entity.XxeHooks.XercesEntityStartHook;
import org.velriren.ee.agent.core.analyzers.entity.XxeHooks.XercesParseEndHook;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.xml.sax.InputSource;

/**
 * Advice for parse(InputSource) methods. <br>
 * Calls the enter hook with the first argument when the method starts and the exit hook on every exit, <br>
 * including exits by a thrown exception.
 *
 */
class ParseMethodAdvice extends AdviceAdapter {

    /**
     * Internal name of {@link Throwable}.
     */
    private final static String THROWABLE_TYPE = Type.getInternalName(Throwable.class);

    /**
     * The start label.
     */
    private final Label startLabel = new Label();

    /**
     * The end label.
     */
    private final Label endLabel = new Label();

    /**
     * The handler label.
     */
    private final Label handlerLabel = new Label();

    /**
     * Advice enter method.
     */
    Method enterMethod = Method.getMethod(ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE,
                                                           XercesEntityStartHook.class,
                                                           InputSource.class));

    /**
     * Advice exit method.
     */
    Method exitMethod = Method.getMethod(ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE,
                                                          XercesParseEndHook.class,
                                                          InputSource.class));

    protected ParseMethodAdvice(MethodVisitor mv, int access, String name, String desc) {
        super(DataflowProxy.API, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        // The start label comes before the enter hook, so an exception thrown by the enter hook
        // also reaches the exit handler.
        visitLabel(startLabel);
        loadArg(0);
        invokeStatic(Type.getType(XercesEntityStartHook.class), enterMethod);
        super.onMethodEnter();
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        // The handler is appended after all original code, and the try range ends where it begins.
        // On entry the stack holds only the Throwable.
        visitLabel(endLabel);
        visitLabel(handlerLabel);
        // handler for any throwable: call the exit hook and rethrow
        loadArg(0);
        // The hook consumes only the argument, which leaves the Throwable on the stack for the
        // rethrow.
        invokeStatic(Type.getType(XercesParseEndHook.class), exitMethod);
        // This goes through mv rather than this adapter, so the ATHROW does not trigger
        // onMethodExit and insert a second exit call.
        mv.visitInsn(Opcodes.ATHROW);
        // The catch-all is registered after the method's own handlers. The JVM searches handlers
        // in table order, so the original catch blocks still take precedence.
        visitTryCatchBlock(startLabel, endLabel, handlerLabel, THROWABLE_TYPE);
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    protected void onMethodExit(int opcode) {

        // AdviceAdapter calls this before every return and every explicit ATHROW in the original
        // code. Explicit throws are left to the catch-all handler.
        if (opcode != Opcodes.ATHROW) {
            loadArg(0);
            invokeStatic(Type.getType(XercesParseEndHook.class), exitMethod);
        }
        super.onMethodExit(opcode);
    }

}
