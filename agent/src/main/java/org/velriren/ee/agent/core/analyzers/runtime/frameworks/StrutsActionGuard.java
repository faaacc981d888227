/*
 * Checks method names passed to setMethod calls inside Struts 2 action mapping code. createVisitor
 * wraps only the two DefaultActionMapper inner classes listed, and ExecuteMethodVisitor hands
 * their concrete execute methods to SetMethodVisitor. That visitor copies the argument of each
 * setMethod call for advice built with StrutsActionGuard and a String parameter. checkSafeName
 * prints to stderr when a name contains characters outside the allowed set.
 */
package org.velriren.ee.agent.core.analyzers.runtime.frameworks;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.MethodAdviceAdapter;

public class StrutsActionGuard {

    /*
     * struts2 names must be restricted to a safe subset of the usual namespace
     * of a URI path, so check names for conformance
     */
    private final static Pattern safeNamePattern = Pattern.compile("[0-9A-Za-z._!/\\-]*");

    private final static List<String> knownActionClasses = Arrays
            .asList(new String[] { "org.apache.struts2.dispatcher.mapper.DefaultActionMapper$1$1",
                    "org.apache.struts2.dispatcher.mapper.DefaultActionMapper$2$1" });

    /**
     * The whole name must consist of letters, digits and . _ ! / -. "index!save" passes, "%{x}"
     * fails, and an empty name passes because of the *. A null name throws NullPointerException
     * from matcher.
     */
    public static void checkSafeName(String name) {
        Matcher safeValue = safeNamePattern.matcher(name);
        if (!safeValue.matches()) {
            System.err.println("Que hacemos....");
        }
    }

    public ClassVisitor createVisitor(ClassVisitor inner, InstrumentationHelper helper) {
        if (knownActionClasses.contains(helper.getClassName())) {
            inner = new ExecuteMethodVisitor(inner);
        }
        return inner;
    }

    private class SetMethodVisitor extends MethodAdviceAdapter {

        protected SetMethodVisitor(MethodVisitor mv, int access, String name, String desc) {
            super(mv, access, name, desc, StrutsActionGuard.class, String.class);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc,
                boolean itf) {
            // Any call named setMethod is caught, whatever its owner or descriptor. dup copies the
            // top stack value, which is the last argument pushed for that call when it is a
            // single-word value, so the advice consumes the copy and the real call still gets its
            // argument.
            if ("setMethod".equals(name)) {
                dup();
                invokeAdvice();
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }

    }

    public class ExecuteMethodVisitor extends ClassVisitor {

        public ExecuteMethodVisitor(ClassVisitor cv) {
            super(DataflowProxy.API, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                String[] exceptions) {
            MethodVisitor inner = super.visitMethod(access, name, desc, signature, exceptions);
            // Only execute methods that InstrumentationHelper.isConcrete accepts are rewritten;
            // all others pass through unchanged.
            if (InstrumentationHelper.isConcrete(access) && "execute".equals(name)) {
                return new SetMethodVisitor(inner, access, name, desc);
            }
            return inner;
        }

    }

}
