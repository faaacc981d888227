package org.velriren.ee.dataflow.asm.matchers;

/**
 * Instruments calls to the sun.misc.BASE64Decoder decodeBuffer method.
 */
public class Base64DecoderHooks extends MethodMatcher {

	private static final String base64DecoderAspectClass = toInternalName(
			"org.velriren.ee.dataflow.asm.aspects.propagation.Base64DecoderAspect");

	/**
	 * Receiver prefix, giving the aspect descriptor
	 * (Lsun/misc/BASE64Decoder;Ljava/lang/String;)[B.
	 */
	private static final char[] base64DecoderChars = "(Lsun/misc/BASE64Decoder;".toCharArray();

	/** Base64 decodeBuffer method called and redirects them to the aspect method
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookDecodeBuffer(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {
		// decodeBuffer
		if (name.equals("decodeBuffer") && desc.equalsIgnoreCase("(Ljava/lang/String;)[B")) {
			// Only the String overload is redirected. Other decodeBuffer descriptors stay direct.
			return matchDescriptor(context, base64DecoderAspectClass, "decodeBuffer", owner, base64DecoderChars, desc,
					external);
		}

		return false;
	}

}
