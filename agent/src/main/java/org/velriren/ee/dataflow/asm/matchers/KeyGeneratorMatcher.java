/*
 * Hooks getInstance calls on javax/crypto/KeyGenerator by passing the owner and
 * KeyGeneratorAspect's internal name to the shared hookGetInstance logic.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.KeyGeneratorAspect;

public class KeyGeneratorMatcher extends ProviderGetInstanceHooks {

	private static final String KEY_GENERATOR_NAME = internalName(KeyGeneratorAspect.class);

	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
		return hookGetInstance(context, opcode, owner, name, desc, isInterface,
				"javax/crypto/KeyGenerator", KEY_GENERATOR_NAME);
	}
}
