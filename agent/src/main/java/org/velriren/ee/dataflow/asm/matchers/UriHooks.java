package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.propagation.URIAspect;

/**
 * Instruments calls to the java.net.URI class.
 */
public class UriHooks extends MethodMatcher {

	private static final String uriAspectClass = internalName(URIAspect.class);

	/** URI constructors and URI.create called and redirects them to URIAspect.
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param javaNetType DataflowMethodAdapter.JavaNetType holding the pending operands
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookUriCall(MethodContext context, int opcode, String owner, String name, String desc,
			DataflowMethodAdapter.JavaNetType javaNetType, boolean external) {

		if (name.equals("<init>")) {
			javaNetType.reset();

			// Every public URI constructor has an aspect init with the same arguments that returns
			// the URI, e.g. (Ljava/lang/String;)V gives (Ljava/lang/String;)Ljava/net/URI;.
			String initDesc = desc.substring(0, desc.length() - 1) + "Ljava/net/URI;";
			boolean matched = false;
			if (desc.equals("(Ljava/lang/String;)V")
					|| desc.equals("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")
					|| desc.equals("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")
					|| desc.equals("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")
					|| desc.equals("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")) {

				matched = match(context, uriAspectClass, "init", owner, desc, initDesc, external);
			}

			// The NEW and DUP were withheld, so the URI is always built by a static call: sinit, with
			// the same arguments, when init was not emitted.
			if (!matched) {
				context.visitor.visitMethodInsn(Opcodes.INVOKESTATIC, uriAspectClass, "sinit", initDesc, false);
			}

			// The aspect leaves a URI on the stack. Unless the NEW of URI was directly followed by
			// DUP, it is popped to keep the stack balanced.
			if (!followsNewInstance(javaNetType.operands, "java/net/URI")) {
				context.visitor.visitInsn(Opcodes.POP);
			}
			return true;

		} else if (name.equals("create") && desc.equals("(Ljava/lang/String;)Ljava/net/URI;")) {

			return match(context, uriAspectClass, name, owner, desc, desc, external);

		}

		return false;
	}

}
