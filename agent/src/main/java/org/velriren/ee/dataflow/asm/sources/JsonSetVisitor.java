/*
 * At method entry, pushes local slots 0, 1 and 2 and passes them to MethodMatcher for the set
 * method of JsonAspect, which takes three Object values and returns nothing. Other instructions
 * are forwarded unchanged.
 */
package org.velriren.ee.dataflow.asm.sources;

import java.util.Collections;

import lib.org.objectweb.asm.Label;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.aspects.AspectType;
import org.velriren.ee.dataflow.asm.aspects.source.JsonAspect;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;
import org.velriren.ee.dataflow.asm.matchers.MethodMatcher;

public class JsonSetVisitor extends MethodVisitor {
    /**
     * Internal name of JsonAspect, with dots replaced by slashes.
     */
    private static final String jsonAspectOwner = JsonAspect.class.getName().replace(".", "/");

    private final MethodContext flow;

    public JsonSetVisitor(MethodVisitor mv, String owner, String name, String desc) {
        super(DataflowProxy.API, mv);
        flow = new MethodContext(mv, owner, name, desc, null,
                Collections.singleton(AspectType.SOURCE)
        );
        flow.line = 105;
    }

    public void visitCode() {
        if (mv != null) {
            Label label = new Label();
            mv.visitLabel(label);
            // Uses the same fixed line as flow.line, so the injected code carries that line.
            mv.visitLineNumber(105, label);
            // For an instance method, these slots hold this and the first two parameters.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            MethodMatcher.match(flow, jsonAspectOwner, "set",
                    flow.owner, flow.descriptor, "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }
    }
}
