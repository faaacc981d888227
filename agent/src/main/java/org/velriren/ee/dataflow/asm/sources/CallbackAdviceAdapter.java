/*
 * Injects a call to an advice method, either at method entry or just before normal returns, and
 * chooses what to pass from an operand setting. The constructors resolve the advice through
 * MethodAdviceAdapter and record its parameter count. The two setters check the chosen phase or
 * operand against that count and throw IllegalArgumentException on a mismatch. Both setters return
 * this, so they can be chained after construction.
 */
package org.velriren.ee.dataflow.asm.sources;

import java.lang.reflect.Method;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.function.Predicate;

public class CallbackAdviceAdapter extends MethodAdviceAdapter {
    private final int argCount;
    private CallbackPhase callbackPhase = CallbackPhase.ON_ENTER;
    private CallbackOperand operand = CallbackOperand.PARAMETERS;

    public CallbackAdviceAdapter(MethodVisitor mv, int access, String name, String desc, Class<?> hostClass, Class<?>... parameterTypes) {
        this(mv, access, name, desc, ClassLoaderUtils.STATIC_METHOD_PREDICATE, hostClass, parameterTypes);
    }

    public CallbackAdviceAdapter(MethodVisitor mv, int access, String name, String desc, Predicate<Method> hostMethodPredicate, Class<?> hostClass, Class<?>... parameterTypes) {
        super(mv, access, name, desc, hostMethodPredicate, hostClass, parameterTypes);
        // argCount is the advice's parameter count, not the instrumented method's.
        argCount = parameterTypes.length;
    }

    public CallbackAdviceAdapter(MethodVisitor mv, int access, String name, String desc, Type hostType, lib.org.objectweb.asm.commons.Method adviceMethod) {
        super(mv, access, name, desc, hostType, adviceMethod);
        argCount = adviceMethod.getArgumentTypes().length;
    }

    /**
     * ON_EXIT passes nothing to the advice, so it accepts only a parameterless advice.
     */
    public CallbackAdviceAdapter setCallbackPhase(CallbackPhase callbackPhase) {
        this.callbackPhase = callbackPhase;
        if (callbackPhase == CallbackPhase.ON_EXIT && argCount != 0) {
            throw new IllegalArgumentException("ON_EXIT callback does not support input parameters, length " + argCount + "!=0");
        }
        return this;
    }

    /**
     * The rules are: THIS needs exactly one parameter, NONE needs zero and BOTH needs at least
     * one; PARAMETERS is not checked.
     */
    public CallbackAdviceAdapter setOperand(CallbackOperand operand) {
        this.operand = operand;
        if (operand == CallbackOperand.THIS && argCount != 1) {
            throw new IllegalArgumentException("THIS operator needs a callback with a single parameter, length " + argCount + "!=1");
        }
        if (operand == CallbackOperand.NONE && argCount != 0) {
            throw new IllegalArgumentException("NONE operator needs a callback with no parameters, length " + argCount + "!=0");
        }
        if (operand == CallbackOperand.BOTH && argCount < 1) {
            throw new IllegalArgumentException("BOTH operator needs a callback with a least a parameter, length " + argCount + "<1");
        }
        return this;
    }

    /**
     * Pushes this first when the operand asks for it, then fills the remaining advice parameters
     * with the instrumented method's arguments in order. Example: BOTH with argCount 3 pushes
     * this, arg 0 and arg 1.
     */
    protected void onMethodEnter() {
        if (isAtPhase(CallbackPhase.ON_ENTER)) {
            beforeCallback();
            int offset = 0;
            if (operand.includesThis()) {
                loadThis();
                offset++;
            }
            if (operand.includesParameters()) {
                int argIndex = 0;
                // offset accounts for the slot already filled by this, so argCount minus offset
                // arguments are loaded.
                while (argIndex + offset < argCount) {
                    loadArg(argIndex);
                    argIndex++;
                }
            }
            invokeAdvice();
        }
    }

    /**
     * Runs before each normal return and skips exits by ATHROW. It loads no operands, in line with
     * the ON_EXIT rule in setCallbackPhase.
     */
    protected void onMethodExit(int opcode) {
        if (isAtPhase(CallbackPhase.ON_EXIT) && opcode != ATHROW) {
            beforeCallback();
            invokeAdvice();
        }
        super.onMethodExit(opcode);
    }

    /**
     * Hook that lets subclasses emit code just before the advice operands are pushed; empty here.
     */
    protected void beforeCallback() {
    }

    protected boolean isAtPhase(CallbackPhase targetPhase) {
        return callbackPhase == targetPhase;
    }

    public enum CallbackOperand {
        NONE,
        PARAMETERS,
        THIS,
        BOTH;

        public static CallbackOperand[] allOperands() {
            return CallbackOperand.values().clone();
        }

        /**
         * Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
         * other string.
         */
        public static CallbackOperand parseOperand(String operand) {
            return Enum.valueOf(CallbackOperand.class, operand);
        }

        public boolean includesThis() {
            return equals(BOTH) || equals(THIS);
        }

        public boolean includesParameters() {
            return equals(PARAMETERS) || equals(BOTH);
        }
    }

    public enum CallbackPhase {
        ON_ENTER,
        ON_EXIT;

        public static CallbackPhase[] allPhases() {
            return CallbackPhase.values().clone();
        }

        public static CallbackPhase parsePhase(String phase) {
            return Enum.valueOf(CallbackPhase.class, phase);
        }
    }
}
