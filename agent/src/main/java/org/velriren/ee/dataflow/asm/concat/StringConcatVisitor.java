/*
 * Holds back StringBuilder and StringBuffer append calls whose only parameter is a String or an
 * Object, instead of emitting them at once. Every other visit first flushes the held call, which
 * re-emits it unchanged. So the output changes only when the very next instruction is a
 * no-argument toString on one of those classes. In that case the matching StringBuilderMatcher or
 * StringBufferMatcher receives a descriptor that returns String, and if it reports true, neither
 * the held append nor the toString is forwarded. The shared flow.analyzed flag decides whether an
 * append may be held: a String constant load sets it, and an ALOAD or any method call clears it.
 */
package org.velriren.ee.dataflow.asm.concat;

import lib.org.objectweb.asm.AnnotationVisitor;
import lib.org.objectweb.asm.Attribute;
import lib.org.objectweb.asm.Handle;
import lib.org.objectweb.asm.Label;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.TypePath;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;
import org.velriren.ee.dataflow.asm.matchers.StringBufferMatcher;
import org.velriren.ee.dataflow.asm.matchers.StringBuilderMatcher;

public class StringConcatVisitor extends MethodVisitor {
    /**
     * The append instruction that has been held back and not yet emitted, or null when none is
     * held. At most one is held at a time, because holding a new one first flushes the old one.
     */
    private AppendCall pendingAppend;
    /**
     * Shared analysis state: this visitor reads and writes its analyzed flag and passes it to the
     * matchers.
     */
    private final MethodContext flow;
    private final boolean enabled = true;

    public StringConcatVisitor(MethodVisitor mv, MethodContext flow) {
        super(DataflowProxy.API, mv);
        this.flow = flow;
    }

    public void visitParameter(String name, int access) {
        flushPendingAppend();
        super.visitParameter(name, access);
    }

    public AnnotationVisitor visitAnnotationDefault() {
        flushPendingAppend();
        return super.visitAnnotationDefault();
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        flushPendingAppend();
        return super.visitAnnotation(desc, visible);
    }

    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        flushPendingAppend();
        return super.visitTypeAnnotation(typeRef, typePath, desc, visible);
    }

    public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
        flushPendingAppend();
        super.visitAnnotableParameterCount(parameterCount, visible);
    }

    public AnnotationVisitor visitParameterAnnotation(int i, String desc, boolean visible) {
        flushPendingAppend();
        return super.visitParameterAnnotation(i, desc, visible);
    }

    public void visitAttribute(Attribute attr) {
        flushPendingAppend();
        super.visitAttribute(attr);
    }

    /**
     * Does not flush, because only visitMethodInsn can set pendingAppend and no instruction has
     * been visited before the code starts.
     */
    public void visitCode() {
        super.visitCode();
    }

    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        flushPendingAppend();
        super.visitFrame(type, nLocal, local, nStack, stack);
    }

    public void visitInsn(int opcode) {
        flushPendingAppend();
        super.visitInsn(opcode);
    }

    public void visitIntInsn(int opcode, int operand) {
        flushPendingAppend();
        super.visitIntInsn(opcode, operand);
    }

    public void visitVarInsn(int opcode, int var) {
        flushPendingAppend();
        // Loading a reference clears analyzed, so an append that follows and takes that reference
        // is eligible to be held.
        if (opcode == Opcodes.ALOAD) {
            flow.analyzed = false;
        }
        super.visitVarInsn(opcode, var);
    }

    public void visitTypeInsn(int opcode, String type) {
        flushPendingAppend();
        super.visitTypeInsn(opcode, type);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        flushPendingAppend();
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    /**
     * Decides whether to hold, drop or forward a call. Example: after ALOAD 1,
     * StringBuilder.append with (Ljava/lang/String;)Ljava/lang/StringBuilder; is held. If
     * toString()Ljava/lang/String; follows and StringBuilderMatcher.appendToStringCall returns
     * true for (Ljava/lang/String;)Ljava/lang/String;, neither instruction reaches the next
     * visitor.
     */
    public void visitMethodInsn(final int opcode, final String owner,
                                final String name, final String desc,
                                final boolean itf) {
        boolean skip = false;
        if (pendingAppend != null) {
            // The check desc.contains("()") matches the empty parameter list of toString.
            if ((owner.equals("java/lang/StringBuilder") || owner.equals("java/lang/StringBuffer"))
                    && name.equals("toString") && desc.contains("()")) {
                if (owner.equals("java/lang/StringBuilder")) {
                    skip = StringBuilderMatcher.appendToStringCall(flow, pendingAppend.buildStringDescriptor());
                } else {
                    skip = StringBufferMatcher.appendToStringCall(flow, pendingAppend.buildStringDescriptor());
                }
                // Only a true answer discards the held call; otherwise it is flushed below, before
                // the toString is forwarded.
                if (skip) {
                    pendingAppend = null;
                }
            }
        }
        if (!skip) {
            flushPendingAppend();
            // An append that directly follows a String constant load still has analyzed set, so it
            // is forwarded at once rather than held.
            if (!flow.analyzed && (owner.equals("java/lang/StringBuilder") || owner.equals("java/lang/StringBuffer"))
                    && name.equals("append") && acceptsStringArg(desc)) {
                pendingAppend = new AppendCall(owner, desc);
            }
            else {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
        // Cleared after every method instruction, including a dropped one, so analyzed never
        // outlives the next call.
        flow.analyzed = false;
    }

    /**
     * Matches only a parameter list made of one String or one Object, e.g.
     * (Ljava/lang/Object;)Ljava/lang/StringBuilder;. Overloads such as append(I) or append([C) are
     * forwarded, not held.
     */
    private boolean acceptsStringArg(String namedesc) {
        return namedesc.contains("(Ljava/lang/String;)") || namedesc.contains("(Ljava/lang/Object;)");
    }

    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        flushPendingAppend();
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    public void visitJumpInsn(int opcode, Label label) {
        flushPendingAppend();
        super.visitJumpInsn(opcode, label);
    }

    public void visitLabel(Label label) {
        flushPendingAppend();
        super.visitLabel(label);
    }

    public void visitLdcInsn(Object cst) {
        flushPendingAppend();
        // A String constant marks the next append as constant-backed, so that append is forwarded
        // rather than held.
        if (cst instanceof String) {
            flow.analyzed = true;
        }
        super.visitLdcInsn(cst);
    }

    public void visitIincInsn(int var, int increment) {
        flushPendingAppend();
        super.visitIincInsn(var, increment);
    }

    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        flushPendingAppend();
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        flushPendingAppend();
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    public void visitMultiANewArrayInsn(String desc, int dims) {
        flushPendingAppend();
        super.visitMultiANewArrayInsn(desc, dims);
    }

    public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath,
                                                 String desc, boolean visible) {
        flushPendingAppend();
        return super.visitInsnAnnotation(typeRef, typePath, desc, visible);
    }


    public void visitTryCatchBlock(Label start, Label end, Label handler,
            String type
    ) {
        flushPendingAppend();
        super.visitTryCatchBlock(start, end, handler, type);
    }

    public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath,
                                                     String desc, boolean visible) {
        flushPendingAppend();
        return super.visitTryCatchAnnotation(typeRef, typePath, desc, visible);
    }

    public void visitLocalVariable(String name, String desc, String signature,
            Label start, Label end, int index
    ) {
        flushPendingAppend();
        super.visitLocalVariable(name, desc, signature, start, end, index);
    }

    public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath,
            Label[] start, Label[] end, int[] index, String desc, boolean visible
    ) {
        flushPendingAppend();
        return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, desc, visible);
    }

    public void visitLineNumber(int line, Label start) {
        flushPendingAppend();
        super.visitLineNumber(line, start);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        flushPendingAppend();
        // Flushes first so a held append is not lost at the end of the code, then raises the
        // declared max stack by two, e.g. 4 becomes 6.
        super.visitMaxs(maxStack + 2, maxLocals);
    }

    public void visitEnd() {
        flushPendingAppend();
        super.visitEnd();
    }

    /**
     * Emits the held append exactly as it was received, as INVOKEVIRTUAL on its original owner,
     * then clears it; does nothing when none is held. It calls super directly, so the replayed
     * append is not examined again by visitMethodInsn.
     */
    private void flushPendingAppend() {
        if (pendingAppend != null) {
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, pendingAppend.owner, "append", pendingAppend.descriptor, false);
            pendingAppend = null;
        }
    }

    /**
     * Owner and descriptor of a held append, kept so the call can be replayed or turned into a
     * toString descriptor.
     */
    class AppendCall {
        String owner;
        String descriptor;

        private AppendCall(String owner, String descriptor) {
            this.owner = owner;
            this.descriptor = descriptor;
        }

        /**
         * Keeps the parameter list and replaces the return type with String, e.g.
         * (Ljava/lang/Object;)Ljava/lang/StringBuffer; becomes
         * (Ljava/lang/Object;)Ljava/lang/String;.
         */
        public String buildStringDescriptor() {
            return descriptor.substring(0, descriptor.indexOf(')') + 1) + "Ljava/lang/String;";
        }
    }
}
