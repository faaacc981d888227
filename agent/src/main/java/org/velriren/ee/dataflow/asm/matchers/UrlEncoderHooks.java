package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.URLEncoderAspect;

/**
 * Instruments calls to the java.net.URLEncoder encode method.
 */
public class UrlEncoderHooks extends MethodMatcher {

	private static final String urlEncoderAspectClass = internalName(URLEncoderAspect.class);

	/** Java.net.URLEncoder encode method called and redirects them to the aspect methods
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookUrlEncode(MethodContext context, int opcode, String owner, String name, String desc, boolean external) {

		// CustomEscapeMatcher is tried first. Only when it declines is encode(String, String)
		// handled here.
		if (CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, external, urlEncoderAspectClass, new String[] {"encode"})) {
			return true;

			// encode
		} else if (name.equals("encode") && desc.equals("(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")) {
			// DUP2 copies the value and the charset name, so the aspect receives both followed by
			// the encoded result.
			return matchInvoke(context, opcode, owner, name, desc,
					external, urlEncoderAspectClass,
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", Opcodes.DUP2);
		}

		return false;
	}

}
