package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

/**
 * Matches getInstance calls returning a given type and redirects them to the
 * callback on the given aspect class.
 */
public class ProviderGetInstanceHooks extends MethodMatcher {

	/**
	 * Looks for a getInstance(String), getInstance(String, String) or
	 * getInstance(String, Provider) call whose return type is typeName and
	 * redirects it to the matching callback on the aspect.
	 */
	protected static boolean hookGetInstance(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external, String typeName, String aspectClass) {

		// getInstance
		if (name.equals("getInstance")) {

			// Each aspect descriptor is the original arguments followed by the returned type. For
			// example, typeName java/security/MessageDigest gives
			// (Ljava/lang/String;Ljava/security/MessageDigest;)Ljava/security/MessageDigest;.
			if (desc.equals("(Ljava/lang/String;)L" + typeName + ";")) {
				return matchInvoke(context, opcode, owner, name, desc, external, aspectClass,
						"(Ljava/lang/String;L" + typeName + ";)L" + typeName + ";", Opcodes.DUP);
			} else if (desc.equals("(Ljava/lang/String;Ljava/lang/String;)L" + typeName + ";")) {
				// DUP2 copies both one-word arguments, where the one-argument form uses DUP.
				// typeName must be a slash-separated internal name without L or ;.
				return matchInvoke(context, opcode, owner, name, desc,
						external, aspectClass, "(Ljava/lang/String;Ljava/lang/String;L" + typeName + ";)L" + typeName + ";", Opcodes.DUP2);
			} else if (desc.equals("(Ljava/lang/String;Ljava/security/Provider;)L" + typeName + ";")) {
				return matchInvoke(context, opcode, owner, name, desc,
						external, aspectClass,
						"(Ljava/lang/String;Ljava/security/Provider;L" + typeName + ";)L" + typeName + ";", Opcodes.DUP2);
			}
		}
		return false;
	}

}
