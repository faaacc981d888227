/*
 * Wraps selected methods of a class being rewritten so that each calls a static enter hook at its
 * start and a static exit hook at each exit. visitMethod gets the next visitor's MethodVisitor and
 * filters by access and name. It then returns an AdviceAdapter whose visitCode and onMethodExit
 * let AdviceCallEmitter emit code around an invokeStatic on ownerType.
 */
package org.velriren.ee.dataflow.asm.instrument;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.AdviceAdapter;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.matchers.AdviceCallEmitter;

public class AdviceClassVisitor extends ClassVisitor {
    
    /**
     * Owner name given to AdviceCallEmitter; for the exit hook it is joined to the method name
     * with a dot.
     */
    protected final String ownerName;

    final Type ownerType;
    
    final Method onEnterMethod;

    final Method onExitMethod;

    public static final Class<?>[] ENTER_ARGUMENT_TYPES = new Class<?>[] { String.class, String.class, Object.class, ClassLoader.class };

    public static final Class<?>[] EXIT_ARGUMENT_TYPES = new Class<?>[] { Object.class, String.class };

    
    public AdviceClassVisitor(final Type ownerType, final Method onEnterMethod, final Method onExitMethod, final ClassVisitor cv, String ownerName) {
        super(DataflowProxy.API, cv);
        this.ownerType = ownerType;
        
        this.onEnterMethod = onEnterMethod;
        this.onExitMethod = onExitMethod;
        this.ownerName = ownerName;
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature, final String[] exceptions) {
        // The method is declared on the next visitor before filtering, so skipped methods still
        // pass through unchanged; a null visitor is returned as is. The "init>" test catches both
        // constructors and static initializers.
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        // only public instance methods, skipping constructors, initializers and "__" prefixed methods
        if (null == mv || name.contains("init>") || name.startsWith("__") || (access & Opcodes.ACC_STATIC) != 0 || (access & Opcodes.ACC_PUBLIC) == 0) {
            return mv;
        }
        return new AdviceAdapter(api, mv, access, name, descriptor) {
            @Override
            public void visitCode() {
                // Entry code is emitted before super.visitCode, at the very start of the body. The
                // Runnable hands the invokeStatic to the emitter, which decides where the call is
                // written.
                AdviceCallEmitter.emitWithArgs(new Runnable() {
                    @Override
                    public void run() {
                        invokeStatic(ownerType, onEnterMethod);
                    }
                }, mv, ownerName, name, descriptor);
                super.visitCode();
            }

            // AdviceAdapter calls this before each return and athrow instruction in the body, so
            // the exit hook is emitted on every such path.
            @Override
            protected void onMethodExit(int opCode) {
                AdviceCallEmitter.emitCall(new Runnable() {
                    @Override
                    public void run() {
                        invokeStatic(ownerType, onExitMethod);
                    }
                }, mv, ownerName + "." + name, descriptor);
                super.onMethodExit(opCode);
            }
        };
    }
}
