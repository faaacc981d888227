/*
 * Passes the value a method returns to a hook. The whole body is also wrapped in a catch-all
 * handler, so a thrown exception goes through an exit path before it is rethrown. visitCode marks
 * where the body starts, onMethodExit handles normal returns, and visitMaxs appends the handler
 * after all the original code. Line numbers are copied into the shared MethodContext, whose
 * pending operands are cleared at each new line.
 */
package org.velriren.ee.dataflow.asm.sources;

import java.util.Collections;

import lib.org.objectweb.asm.Label;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.commons.AdviceAdapter;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.aspects.AspectType;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;
import org.velriren.ee.dataflow.asm.matchers.MethodMatcher;

public class ExitHookAdapter extends AdviceAdapter {
    Label startLabel = new Label();
    private final String ownerName;
    private final String exitHook;
    private String exceptionHook;

    private final MethodContext flow;

    public ExitHookAdapter(int access, MethodVisitor mv, String owner, String name, String desc,
                           Class<?> hookOwner, String exitHook) {
        super(DataflowProxy.API, mv, access, name, desc);
        // Converts the hook class name to internal form, e.g. a.b.Hooks becomes a/b/Hooks.
        this.ownerName = hookOwner.getName().replace(".", "/");
        this.exitHook = exitHook;
        flow = new MethodContext(mv, owner, name, desc, null, Collections.singleton(AspectType.SOURCE));
    }

    public void visitCode() {
        super.visitCode();
        // Marks the start of the range that the catch-all handler in visitMaxs protects.
        mv.visitLabel(startLabel);
    }

    @Override
    public void visitLineNumber(int line, Label label) {
        flow.pendingOperands.clear();
        flow.line = line;
        mv.visitLineNumber(line, label);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // catch thrown exception and handle it
        Label handler = new Label();
        // A null type catches every Throwable, and the range runs from the body start up to the
        // handler itself.
        mv.visitTryCatchBlock(startLabel, handler, handler, null);
        mv.visitLabel(handler);
        emitExitCode(ATHROW);
        // Written straight to mv, so AdviceAdapter does not treat this rethrow as a method exit
        // and call onMethodExit again.
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
    }

    protected void onMethodEnter() {
    }

    protected void onMethodExit(int opcode) {
        if (opcode != ATHROW) {
            emitExitCode(opcode);
        }
    }

    private void emitExitCode(int opcode) {
        if (opcode == ATHROW) {
            if (exceptionHook != null) {
                // DUP keeps a copy of the exception, so the hook consumes one and the original is
                // still thrown.
                mv.visitInsn(DUP);
                MethodMatcher.match(flow, ownerName, exceptionHook, flow.owner, "(Ljava/lang/Object;)V",
                        "(Ljava/lang/Object;)V", false);
            }
        } else if (exitHook != null) {
            // DUP copies the value on top of the stack, so the hook consumes one copy and the
            // original is still returned.
            mv.visitInsn(DUP);
            MethodMatcher.match(flow, ownerName, exitHook, flow.owner, "(Ljava/lang/Object;)V", "(Ljava/lang/Object;)V", false);
        }
    }
}
