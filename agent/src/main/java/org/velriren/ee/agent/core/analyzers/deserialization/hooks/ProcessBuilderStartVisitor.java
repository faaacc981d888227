/*
 * Wraps each public start method of ProcessBuilder with a callback that passes the builder itself
 * to a static void method of DetectionReporter taking a ProcessBuilder (reportProcessStart). The
 * detector then checks the builder's command list against the current stack.
 */
package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import java.lang.reflect.Modifier;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class ProcessBuilderStartVisitor extends ClassVisitor {

    public ProcessBuilderStartVisitor(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        final Class targetClass = DetectionReporter.class;

        if (Modifier.isPublic(access) && "start".equals(name)) {
            // findVoidMethod looks the target up by signature, so renaming reportProcessStart
            // keeps this working, while changing its parameter type breaks the lookup. The THIS
            // operand passes the receiver because start takes no arguments to forward.
            mv = new CallbackAdviceAdapter(mv, access, name, desc, Type.getType(targetClass),
                    Method.getMethod(
                            ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE, targetClass, ProcessBuilder.class)))
                    .setOperand(CallbackAdviceAdapter.CallbackOperand.THIS);
        }

        return mv;
    }
}
