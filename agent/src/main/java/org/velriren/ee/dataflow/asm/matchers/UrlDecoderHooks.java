package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.URLDecoderAspect;

/**
 * Instruments calls to the java.net.URLDecoder decode method.
 */
public class UrlDecoderHooks extends MethodMatcher {

	private static final String urlDecoderAspectClass = internalName(URLDecoderAspect.class);

	/** Java.net.URLDecoder decode method called and redirects them to the aspect methods
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookUrlDecode(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {

		// decode
		if (name.equals("decode") && desc.equals("(Ljava/lang/String;)Ljava/lang/String;")) {
			// DUP copies the input string. The aspect descriptor takes that input followed by the
			// decoded result.
			return matchInvoke(context, opcode, owner, name, desc,
					external, urlDecoderAspectClass, "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", Opcodes.DUP);

			//decode
		} else if (name.equals("decode") && desc.equals("(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")) {
			// DUP2 copies the value and the charset name, and the aspect adds the result as a
			// third String. Other decode overloads are not redirected.
			return matchInvoke(context, opcode, owner, name, desc,
					external, urlDecoderAspectClass,
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", Opcodes.DUP2);
		}

		return false;
	}

}
