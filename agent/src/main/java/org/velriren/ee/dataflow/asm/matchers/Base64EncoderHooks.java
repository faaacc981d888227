package org.velriren.ee.dataflow.asm.matchers;

/**
 * Instruments calls to the sun.misc.BASE64Encoder encode method.
 */
public class Base64EncoderHooks extends MethodMatcher {

	private static final String base64EncoderAspectClass = toInternalName(
			"org.velriren.ee.dataflow.asm.aspects.propagation.Base64EncoderAspect");

	/**
	 * Receiver prefix, giving the aspect descriptor
	 * (Lsun/misc/BASE64Encoder;[B)Ljava/lang/String;.
	 */
	private static final char[] base64EncoderChars = "(Lsun/misc/BASE64Encoder;".toCharArray();

	/** Base64 encode method called and redirects them to the aspect method
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookBase64Encode(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {
		// Only encode(byte[]) returning String is matched. Other encode overloads stay direct.
		if (name.equals("encode") && desc.equals("([B)Ljava/lang/String;")) {
			return matchDescriptor(context, base64EncoderAspectClass, name, owner, base64EncoderChars, desc, external);
		}

		return false;
	}

}
