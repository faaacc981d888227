/*
 * Matches any call named newInstance and puts DUP2 before the re-emitted call. For
 * Constructor.newInstance(Object[]), stack ctor, args becomes ctor, args, ctor, args; the call
 * leaves ctor, args, result for the aspect's (Constructor, Object[], Object)Object.
 */
package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.DUP2;

import org.velriren.ee.dataflow.asm.aspects.propagation.ConstructorAspect;

/**
 * Matches the newInstance calls, emitting a call like
 * <code>ConstructorAspect.newInstance(constructorRef, argsRef, result)</code>.
 */
public class ConstructorMatcher extends MethodMatcher {

    private static final String CONSTRUCTOR_NAME = internalName(ConstructorAspect.class);

	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("newInstance")) {
            return matchInvoke(context, opcode, owner, name, desc, isInterface, CONSTRUCTOR_NAME,
                    "(Ljava/lang/reflect/Constructor;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", DUP2);
        }
        return false;
    }	
}
