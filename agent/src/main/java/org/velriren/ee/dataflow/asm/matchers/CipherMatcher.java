/*
 * Hooks getInstance calls on javax/crypto/Cipher by passing the owner and CipherAspect's internal
 * name to the shared hookGetInstance logic, which decides the match.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.CipherAspect;

public class CipherMatcher extends ProviderGetInstanceHooks {

	private static final String CIPHER_NAME = internalName(CipherAspect.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return hookGetInstance(context, opcode, owner, name, desc, isInterface,
				"javax/crypto/Cipher", CIPHER_NAME);
    }
}
