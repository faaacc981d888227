/*
 * Marks hard-coded data in a method by wrapping it in calls to HardCodedSourceAspect. It covers
 * String constants of at least hardCodedLimit length, byte and char arrays filled element by
 * element after a BIPUSH length of 6 or more, and byte or char arrays stored into static fields.
 * Each wrapper call is injected right after the value is pushed or filled; it consumes the value
 * together with the class name and the current line or field name, and leaves the returned value
 * in its place. String fields listed in pendingFields are assigned just before the static
 * initializer's RETURN, and emitClinit builds an initializer that contains only that assignment
 * code.
 */
package org.velriren.ee.dataflow.asm.sources;

import java.util.ArrayList;
import java.util.Map;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.Handle;
import lib.org.objectweb.asm.Label;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.aspects.source.HardCodedSourceAspect;
import org.velriren.ee.dataflow.asm.matchers.DataflowMethodAdapter;
import org.velriren.ee.dataflow.asm.matchers.OpcodeValue;

public class StringConstantVisitor extends MethodVisitor {
    private static final String CLINIT_NAME = "<clinit>";

    private final String owner;
    /**
     * Maps field name to constant value. Entries are removed as they are assigned, so the map is
     * empty afterwards.
     */
    private final Map<String, String> pendingFields;

    private int currentLine;

    /**
     * The array fill currently being followed, or null when none is.
     */
    private ArrayPattern pendingArray = null;
    /**
     * The last int-operand instruction, kept only while nothing else has been visited since;
     * NEWARRAY reads it to get the array length.
     */
    private OpcodeValue<Object> previousInsn = null;
    private boolean inClinit;
    /**
     * Receives all injected instructions. When mv is a DataflowMethodAdapter, its context's
     * visitor is used instead of mv.
     */
    private MethodVisitor target;

    public StringConstantVisitor(MethodVisitor mv, String owner, String name, Map<String, String> pendingFields) {
        super(DataflowProxy.API, mv);
        this.owner = owner;
        this.pendingFields = pendingFields;

        this.target = mv instanceof DataflowMethodAdapter ? ((DataflowMethodAdapter) mv).getContext().visitor : mv;
        this.inClinit = CLINIT_NAME.equals(name);
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        super.visitLineNumber(line, start);
        // Injected calls report this line. Resetting previousInsn stops a BIPUSH from pairing with
        // a NEWARRAY across a line boundary.
        currentLine = line;
        previousInsn = null;
    }

    @Override
    public void visitInsn(int opcode) {
        // The assignments are placed before RETURN, so they run as the last step of the static
        // initializer.
        if (inClinit && opcode == Opcodes.RETURN) {
            flushPendingFields();
        }

        super.visitInsn(opcode);

        // The pattern is fed after forwarding, so a completing store is followed by the injected
        // call while the array reference is still on the stack.
        if (pendingArray != null) {
            pendingArray.accept(opcode);
        }

        previousInsn = null;
    }

    private void flushPendingFields() {
        // Iterates over a copy of the keys because entries are removed from pendingFields inside
        // the loop.
        for (String field : new ArrayList<String>(pendingFields.keySet())) {
            String value = pendingFields.remove(field);

            // Pushes the value, the class name and the field name; addStringField consumes all
            // three and returns the String that PUTSTATIC then stores.
            target.visitLdcInsn(value);
            target.visitLdcInsn(owner);
            target.visitLdcInsn(field);
            target.visitMethodInsn(Opcodes.INVOKESTATIC,
                    HardCodedSourceAspect.classPath,
                    "addStringField",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", false);
            target.visitFieldInsn(Opcodes.PUTSTATIC, owner, field, "Ljava/lang/String;");
        }
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        // Only byte and char arrays are followed. The pattern is decided before previousInsn is
        // overwritten with this NEWARRAY.
        if (opcode == Opcodes.NEWARRAY && (operand == Opcodes.T_BYTE || operand == Opcodes.T_CHAR)) {
            pendingArray = matchArrayStart(operand, previousInsn);
        }

        super.visitIntInsn(opcode, operand);

        previousInsn = new OpcodeValue<Object>(opcode, operand);
    }

    @Override
    public void visitLdcInsn(Object value) {
        super.visitLdcInsn(value);

        // Injected after the constant, so the stack holds constant, class name and line for
        // addString, which returns a String in the constant's place. Shorter strings are left
        // untouched.
        if (value instanceof String && StringUtils.hasMinLength((String) value, HardCodedSourceAspect.hardCodedLimit)) {
            target.visitLdcInsn(owner);
            target.visitLdcInsn(currentLine);

            target.visitMethodInsn(Opcodes.INVOKESTATIC,
                    HardCodedSourceAspect.classPath,
                    "addString",
                    "(Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/String;", false);
        }

        previousInsn = null;
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        // Every static store of a byte[] or char[] field is wrapped, e.g. PUTSTATIC DATA [B
        // becomes array, class name, DATA, addByteArrayField, then the original PUTSTATIC.
        // this.owner is the visited class, which can differ from the field's owner.
        if (opcode == Opcodes.PUTSTATIC) {
            String helperName = null;
            String helperDesc = null;
            if ("[B".equals(descriptor)) {
                helperName = "addByteArrayField";
                helperDesc = "([BLjava/lang/String;Ljava/lang/String;)[B";
            } else if ("[C".equals(descriptor)) {
                helperName = "addCharArrayField";
                helperDesc = "([CLjava/lang/String;Ljava/lang/String;)[C";
            }
            if (helperName != null) {
                target.visitLdcInsn(this.owner);
                target.visitLdcInsn(name);
                target.visitMethodInsn(Opcodes.INVOKESTATIC, HardCodedSourceAspect.classPath, helperName, helperDesc,
                        false);
            }
        }
        super.visitFieldInsn(opcode, owner, name, descriptor);
        previousInsn = null;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        previousInsn = null;
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        super.visitVarInsn(opcode, var);
        previousInsn = null;
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        super.visitTypeInsn(opcode, type);
        previousInsn = null;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        previousInsn = null;
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
                                       Object... bootstrapMethodArguments) {
        super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
        previousInsn = null;
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        super.visitJumpInsn(opcode, label);
        previousInsn = null;
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        super.visitIincInsn(var, increment);
        previousInsn = null;
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        super.visitTableSwitchInsn(min, max, dflt, labels);
        previousInsn = null;
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        super.visitLookupSwitchInsn(dflt, keys, labels);
        previousInsn = null;
    }

    @Override
    public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
        super.visitMultiANewArrayInsn(descriptor, numDimensions);
        previousInsn = null;
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        previousInsn = null;
    }

    /**
     * Accepts only BIPUSH lengths of 6 to 127, since BIPUSH holds a signed byte. A length pushed
     * by ICONST leaves previousInsn null, and one pushed by SIPUSH is not BIPUSH, so neither is
     * followed. Example: BIPUSH 10 followed by NEWARRAY T_CHAR yields a CharArrayPattern that
     * waits for 10 stores.
     */
    private ArrayPattern matchArrayStart(int operand, OpcodeValue<?> previous) {
        if (previous != null && previous.getOpcode() == Opcodes.BIPUSH) {
            int intValue = ((Integer) previous.getValue());
            if (intValue >= 6) {
                if (operand == Opcodes.T_CHAR) {
                    return new CharArrayPattern(intValue);
                } else if (operand == Opcodes.T_BYTE) {
                    return new ByteArrayPattern(intValue);
                }
            }
        }
        return null;
    }

    /**
     * Creates a static initializer that holds only the pending field assignments and a RETURN;
     * visiting that RETURN through a StringConstantVisitor is what triggers flushPendingFields. A
     * max stack of 3 covers the three values pushed before addStringField.
     */
    public static void emitClinit(ClassVisitor cv, String owner, Map<String, String> pendingFields) {
        MethodVisitor staticMv = cv.visitMethod(Opcodes.ACC_STATIC, CLINIT_NAME, "()V", null, null);
        MethodVisitor mv = new StringConstantVisitor(staticMv, owner, CLINIT_NAME, pendingFields);
        mv.visitCode();
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(3, 0);
        mv.visitEnd();
    }

    private class CharArrayPattern extends ArrayPattern {
        public CharArrayPattern(int remaining) {
            super(remaining, Opcodes.CASTORE, "addCharArray", "([CLjava/lang/String;I)[C");
        }
    }

    private class ByteArrayPattern extends ArrayPattern {
        public ByteArrayPattern(int remaining) {
            super(remaining, Opcodes.BASTORE, "addByteArray", "([BLjava/lang/String;I)[B");
        }
    }

    /**
     * Follows a fill sequence through zero-operand instructions only, so element values or indices
     * pushed with BIPUSH or LDC do not advance it. Example for length 6: DUP, ICONST_0, CASTORE,
     * DUP, ICONST_1, CASTORE and so on, until the sixth store brings remaining to 0.
     */
    private class ArrayPattern {
        private int remaining;
        private int step = 0;
        private final int storeOpcode;
        private final String methodName;
        private final String methodDesc;

        public ArrayPattern(int remaining, int storeOpcode, String methodName, String methodDesc) {
            this.remaining = remaining;
            this.methodName = methodName;
            this.storeOpcode = storeOpcode;
            this.methodDesc = methodDesc;
        }

        void accept(int opcode) {
            // step is incremented first, so the first instruction after NEWARRAY is checked as
            // step 1.
            step++;
            if (!matchesStep(opcode)) {
                reset();
            } else {
                if (opcode == storeOpcode) {
                    remaining--;
                }
                // After the last store the duplicated array reference is on top of the stack, so
                // the helper receives it with the class name and line and returns the array in its
                // place.
                if (remaining == 0) {
                    target.visitLdcInsn(owner);
                    target.visitLdcInsn(currentLine);
                    target.visitMethodInsn(Opcodes.INVOKESTATIC, HardCodedSourceAspect.classPath, methodName,
                            methodDesc, false);
                    reset();
                }
            }
        }

        /**
         * Only steps 1 and 2 are constrained; any opcode at a later step keeps the pattern alive.
         */
        boolean matchesStep(int opcode) {
            // after the array is created a DUP and an ICONST_0 must follow, anything else is accepted
            switch (step) {
                case 0:
                    break;
                case 1:
                    if (opcode != Opcodes.DUP) {
                        return false;
                    }
                    break;
                case 2:
                    if (opcode != Opcodes.ICONST_0) {
                        return false;
                    }
                    break;
                case 3:
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Clearing the outer field abandons this pattern, and a new one starts only at the next
         * matching NEWARRAY.
         */
        void reset() {
            pendingArray = null;
        }
    }
}
