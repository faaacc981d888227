/*
 * Delegates to hookGetInstance with MessageDigest's internal name and the digest aspect's internal
 * name, so the shared getInstance hooking logic decides whether this call matches.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.MessageDiggestAspect;

public class MessageDigestMatcher extends ProviderGetInstanceHooks {
	private final static String digestAspectName = internalName(MessageDiggestAspect.class);

	public static boolean isDigestCall(MethodContext context, int pos, String owner, String name, String desc, boolean itf) {
		return hookGetInstance(context, pos, owner, name, desc, itf, "java/security/MessageDigest", digestAspectName);	
	}
}
