/*
 * At the very start of the instrumented method, loads its first argument slot and hands it to
 * MethodMatcher. It passes a MethodContext that names groovy/servlet/ServletBinding as owner,
 * together with GroovyServletBindingAspect's internal name. All other instructions pass through
 * unchanged.
 */
package org.velriren.ee.dataflow.asm.sources;

import java.util.Collections;

import lib.org.objectweb.asm.Label;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.aspects.AspectType;
import org.velriren.ee.dataflow.asm.aspects.source.GroovyServletBindingAspect;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;
import org.velriren.ee.dataflow.asm.matchers.MethodMatcher;

public class GroovyServletBindingVisitor extends MethodVisitor {
    private static final String servletBindingOwner = MethodMatcher.internalName(GroovyServletBindingAspect.class);
    private final MethodContext bindingFlow;

    public GroovyServletBindingVisitor(MethodVisitor mv, String name, String desc) {
        super(DataflowProxy.API, mv);
        bindingFlow = new MethodContext(mv, "groovy/servlet/ServletBinding", name, desc, null,
                Collections.singleton(AspectType.SOURCE)
        );
        // Fixed line number that visitCode attaches to the injected code.
        bindingFlow.line = 403;
    }

    public void visitCode() {
        // A null delegate leaves nothing to write to, so no code is injected.
        if (mv != null) {
            Label label = new Label();
            mv.visitLabel(label);
            mv.visitLineNumber(bindingFlow.line, label);
            // For an instance method, slot 1 holds the first parameter.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // The aspect method is looked up under the same name and descriptor as the
            // instrumented method.
            MethodMatcher.match(bindingFlow, servletBindingOwner, bindingFlow.name,
                    bindingFlow.owner, bindingFlow.descriptor, bindingFlow.descriptor, false);
        }
    }
}
