package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.Base64Aspect;

/**
 * Instruments calls to the Base64 methods.
 */
public class Base64Hooks extends MethodMatcher {

	private static final String base64AspectClass = internalName(Base64Aspect.class);

	/** Base64 methods called and redirects them to the aspect methods
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookBase64(MethodContext context, int opcode, String owner, String name, String desc, boolean external) {

		// Base64.encodeBase64 / Base64.decodeBase64
		if ((name.equals("encodeBase64") || name.equals("decodeBase64")) && desc.equals("([B)[B")) {
			// DUP copies the input array, so the aspect gets input and result, ([B[B)[B. Both
			// names keep their own aspect method name.
			return matchInvoke(context, opcode, owner, name, desc,
					external, base64AspectClass,
					"([B[B)[B", Opcodes.DUP);
		}

		return false;
	}

}
