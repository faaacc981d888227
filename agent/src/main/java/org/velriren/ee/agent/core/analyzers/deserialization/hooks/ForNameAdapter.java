/*
 * Method advice that, on entry, loads the method's third argument and passes it to the advice that
 * MethodAdviceAdapter resolves on KryoSerializerVisitor for a Class parameter.
 */
package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.dataflow.asm.sources.MethodAdviceAdapter;

public class ForNameAdapter extends MethodAdviceAdapter {

    public ForNameAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc, KryoSerializerVisitor.class, Class.class);
    }

    @Override
    protected void onMethodEnter() {
        // Argument indexes are zero-based, so 2 is the third declared argument, which must be a
        // Class to fit the advice signature.
        loadArg(2);
        invokeAdvice();
    }
}
