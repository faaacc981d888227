package org.velriren.ee.agent.core.analyzers.runtime.command;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.AdviceAdapter;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * On method entry, passes the method's arguments to the command analyzer's onRuntimeExec.
 */
public class ExecAdviceAdapter extends AdviceAdapter {
    
    private static final Type analyzerType = Type.getType(CommandExecAnalyzer.class);
    private final String methodDescriptor;
    private final int argCount;

    /**
     * The instrumented method's descriptor is reused as the descriptor of the onRuntimeExec
     * callback.
     */
    public ExecAdviceAdapter(MethodVisitor mv, int access, String name, String desc, int argCount) {
        super(DataflowProxy.API, mv, access, name, desc);
        methodDescriptor = desc;
        this.argCount = argCount;
    }

    /**
     * The analyzer from the static getInstance() is pushed first, then the first argCount
     * arguments. argCount must equal the descriptor's argument count, or the invokeVirtual sees the
     * wrong stack.
     */
    @Override
    protected void onMethodEnter() {
        invokeStatic(analyzerType, new Method("getInstance", "()" + analyzerType.getDescriptor()));
        for(int i = 0; i < argCount; i++) {
            loadArg(i);
        }
        invokeVirtual(analyzerType, new Method("onRuntimeExec", methodDescriptor));
    }


}
