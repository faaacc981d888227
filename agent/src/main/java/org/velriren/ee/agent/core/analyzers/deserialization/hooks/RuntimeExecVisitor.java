/*
 * Wraps Runtime.exec(String[], String[], File) with a callback into DetectionReporter.reportExec
 * that receives the same three arguments, so each command launched this way is checked against the
 * current stack.
 */
package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import java.io.File;
import java.lang.reflect.Modifier;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class RuntimeExecVisitor extends ClassVisitor {

    /**
     * In the JDK the shorter exec overloads funnel into this form, so hooking this overload alone
     * covers them without reporting a single call twice.
     */
    private static final String execDescriptor = "([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;";


    public RuntimeExecVisitor(ClassVisitor cv) {
        super(DataflowProxy.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        if (Modifier.isPublic(access) && "exec".equals(name) && execDescriptor.equals(desc)) {
            // These parameter types must match reportExec exactly for the callback to resolve.
            mv = new CallbackAdviceAdapter(mv, access, name, desc, DetectionReporter.class, String[].class, String[].class, File.class);
        }

        return mv;
    }
}
