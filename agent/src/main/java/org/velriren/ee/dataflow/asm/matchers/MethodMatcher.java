/*
 * Shared static helpers for the matchers. Each helper ends in matchWithAction, which packs the
 * aspect class, aspect method name and aspect descriptor with the call's owner and descriptor into
 * a MatchRule. It passes that rule, with a Callbacks action, to one InstrumentationCheck.
 * Descriptor helpers derive the aspect signature from the call's own. The runnable factories
 * supply the bytecode the action writes: stack copies and the original call.
 */
package org.velriren.ee.dataflow.asm.matchers;

import java.util.List;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.core.checks.Callbacks;
import org.velriren.ee.dataflow.asm.core.checks.CheckChain;
import org.velriren.ee.dataflow.asm.core.checks.InstrumentationCheck;

/**
 * Base class for the matchers that route matched method calls through aspect
 * classes.
 */
public class MethodMatcher {

    /**
     * Open Object receiver prefix for insertReceiver.
     */
    public static final char[] RECEIVER_DESC = "(Ljava/lang/Object;".toCharArray();

    protected static final String INIT_NAME = "<init>";

    /**
     * One CheckChain shared by every matcher; every match result comes from its check.
     */
    static InstrumentationCheck DELEGATE = new CheckChain();

    /**
     * Uses Callbacks.EMPTY as the action, so the matcher adds no bytecode of its own.
     */
    public static boolean match(MethodContext context, String aspectInternalName, String aspectMethodName,
                                String ownerInternal, String sinkDesc, String aspectMethodDesc, boolean isInterface) {
        return matchWithAction(
                Callbacks.EMPTY,
                context,
                aspectInternalName,
                aspectMethodName,
                ownerInternal,
                sinkDesc,
                aspectMethodDesc,
                isInterface
        );
    }

    /**
     * The aspect descriptor is the call's descriptor with receiverDescriptor put in front.
     */
    protected static boolean matchDescriptor(MethodContext context, String aspectInternalName, String aspectMethodName,
                                             String ownerInternal, char[] receiverDescriptor, String sinkDesc,
                                             boolean isInterface) {
        return match(context, aspectInternalName, aspectMethodName, ownerInternal, sinkDesc,
                insertReceiver(receiverDescriptor, sinkDesc), isInterface);
    }

    protected static boolean matchWithAction(Callbacks onMatch, MethodContext context,
                                             String aspectInternalName, String aspectMethodName, String ownerInternal, String sinkDesc,
                                             String aspectMethodDesc, boolean isInterface) {
        final MatchRule rule = new MatchRule(
                aspectInternalName,
                aspectMethodName,
                ownerInternal,
                sinkDesc,
                aspectMethodDesc,
                isInterface
        );
        // The check's verdict is returned unchanged as the match result.
        return DELEGATE.check(onMatch, context, rule);
    }

    /**
     * Accepts a dotted or slashed name: java.sql.Connection gives (Ljava/sql/Connection; as chars.
     */
    protected static char[] receiverDescriptor(String internalClassName) {
        return ("(L" + toInternalName(internalClassName) + ";").toCharArray();
    }

    protected static char[] classDescriptor(final Class< ? > clazz) {
        return ("(L" + internalName(clazz) + ";").toCharArray();
    }

    public static String internalName(Class< ? > clazz) {
        return toInternalName(clazz.getName());
    }

    public static String toInternalName(String canonical) {
        return canonical.replace(".", "/");
    }

    /**
     * Drops the leading ( of sinkDesc and appends the rest after the prefix. (Ljava/lang/Object;
     * with (Ljava/lang/String;)V gives (Ljava/lang/Object;Ljava/lang/String;)V. The builder's
     * capacity, len plus the prefix length minus 1, equals the result length.
     */
    public static String insertReceiver(char[] receiverDescriptor, String sinkDesc) {
        final int len = sinkDesc.length();
        return new StringBuilder(len + receiverDescriptor.length - 1).append(receiverDescriptor)
                .append(sinkDesc, 1, len).toString();
    }

    /**
     * Looks for a NEW of the owner, by internal or short name, immediately followed by DUP.
     * foundInstance is recomputed on every element, so anything in between breaks the pair. NEW
     * java/io/File, DUP gives true; NEW java/io/File, ALOAD, DUP gives false; an empty list gives
     * false.
     */
    static boolean followsNewInstance(List< OpcodeValue< ? > > pendingOperands, String ownerInternal) {
        // With no slash, lastIndexOf gives -1 and the short name is the whole string.
        String shortName = ownerInternal.substring(ownerInternal.lastIndexOf("/") + 1);
        boolean foundInstance = false;
        for (int i = 0; i < pendingOperands.size(); i++) {
            OpcodeValue< ? > opv = pendingOperands.get(i);
            if (foundInstance && opv.getOpcode() == Opcodes.DUP) {
                return true;
            }
            foundInstance = opv.getOpcode() == Opcodes.NEW
                    && (opv.getValue().equals(ownerInternal) || opv.getValue().equals(shortName));
        }
        return false;
    }

    // @formatter:off
    protected static boolean matchInvoke(MethodContext context,
                                         final int opcode, final String owner,
                                         final String name,
                                         final String desc,
                                         final boolean isInterface,
                                         final String aspectInternalName,
                                         final String aspectMethodDesc,
                                         final int preOpcode) {
        // The aspect method has the same name as the matched call.
        return matchInvokeWith(context, opcode, owner, name, desc, isInterface,
                aspectInternalName, name, aspectMethodDesc, preOpcode);
    }

    /**
     * The action writes preOpcode, then the original call. aspectMethodName lets the aspect
     * method's name differ from the call's.
     */
    protected static boolean matchInvokeWith(MethodContext context,
                                             final int opcode,
                                             final String owner,
                                             final String name,
                                             final String desc,
                                             final boolean isInterface,
                                             final String aspectInternalName,
                                             final String aspectMethodName,
                                             final String aspectDesc,
                                             final int preOpcode) {
        return matchWithAction(Callbacks.of(new Runnable() {
            @Override
            public void run() {
                // Zero stands for no stack instruction.
                if (preOpcode != 0) {
                    context.visitor.visitInsn(preOpcode);
                }
                context.visitor.visitMethodInsn(opcode, owner, name, desc, isInterface);
            }
        }), context, aspectInternalName, aspectMethodName, owner, desc, aspectDesc, isInterface);
    }

    /**
     * Writes the given zero-operand instructions in array order each time it runs.
     */
    protected static Runnable opcodesRunnable(final MethodVisitor visitor, final int... opcodes) {
        return new Runnable() {
            @Override
            public void run() {
                for (int opcode : opcodes) {
                    visitor.visitInsn(opcode);
                }
            }
        };
    }

    /**
     * Re-emits the matched call with the same opcode, owner, name, descriptor and interface flag.
     */
    protected static Runnable invokeRunnable(final MethodContext context,
                                             final int opcode, final String owner, final String name, final String desc, final boolean isInterface) {
        return new Runnable() {
            @Override
            public void run() {
                context.visitor.visitMethodInsn(opcode, owner, name, desc, isInterface);
            }
        };
    }
    // @formatter:on
}
