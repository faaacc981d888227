package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.source.RPCProviderAspect;

/**
 * Matches the Axis RPCProvider.invokeMethod call, calling RPCProviderAspect.invokeMethod with
 * the provider and the message context typed as Object.
 */
public class RpcProviderMatcher extends MethodMatcher {

    private static final String RPC_PROVIDER_NAME = internalName(RPCProviderAspect.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("invokeMethod") && desc.equals(
                "(Lorg/apache/axis/MessageContext;Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")) {
            return match(context, RPC_PROVIDER_NAME, name, owner, desc,
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
                    isInterface);
        }
        return false;
    }
}
