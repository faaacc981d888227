package org.velriren.ee.dataflow.asm.matchers;

import java.util.List;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.sink.io.URLAspect;

/**
 * Instruments calls to the java.net.URL class.
 */
public class UrlHooks extends MethodMatcher {

	/**
	 * Dots in the binary name are replaced with slashes, so a.b.URLAspect becomes a/b/URLAspect.
	 */
	private static final String urlAspectClass = URLAspect.class.getName().replace(".", "/");

	/**
	 * Receiver prefix for URL methods. For example, openStream's ()Ljava/io/InputStream; becomes
	 * (Ljava/net/URL;)Ljava/io/InputStream;.
	 */
	private static final char[] urlDescriptorChars =  "(Ljava/net/URL;".toCharArray();

	/** URL methods called and redirects them to URLAspect.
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
	public static boolean hookUrlCall(MethodContext context, int opcode, String owner, String name, String desc,
			DataflowMethodAdapter.JavaNetType javaNetType, boolean external) {

		if (name.equals("<init>")) {
			javaNetType.reset();

			boolean matched = false;

			// Each listed constructor maps to an aspect init with the same arguments that returns
			// the URL.
			if (desc.equals("(Ljava/lang/String;)V")) {

				matched = match(context, urlAspectClass, "init", owner, desc, "(Ljava/lang/String;)Ljava/net/URL;", external);

			} else if (desc.equals("(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V")) {

				matched = match(context, urlAspectClass, "init",owner, desc, "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)Ljava/net/URL;", external);

			} else if (desc.equals("(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/net/URLStreamHandler;)V")) {

				matched = match(context, urlAspectClass, "init", owner, desc,"(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/net/URLStreamHandler;)Ljava/net/URL;", external);

			} else if (desc.equals("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")) {

				matched = match(context, urlAspectClass, "init", owner, desc, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/URL;", external);

			} else if (desc.equals("(Ljava/net/URL;Ljava/lang/String;)V")) {

				matched = match(context, urlAspectClass, "init", owner, desc, "(Ljava/net/URL;Ljava/lang/String;)Ljava/net/URL;", external);


			} else if (desc.equals("(Ljava/net/URL;Ljava/lang/String;Ljava/net/URLStreamHandler;)V")) {

				matched = match(context, urlAspectClass, "init", owner, desc,  "(Ljava/net/URL;Ljava/lang/String;Ljava/net/URLStreamHandler;)Ljava/net/URL;", external);

			}

			// Any other constructor goes to sinit, with the trailing V swapped for the URL return
			// type. For example, (Ljava/lang/String;I)V would become
			// (Ljava/lang/String;I)Ljava/net/URL;.
			if (!matched) {
				context.visitor.visitMethodInsn(Opcodes.INVOKESTATIC, urlAspectClass,
						"sinit", desc.substring(0, desc.length() - 1) + "Ljava/net/URL;",false);
			}

			// The aspect leaves a URL on the stack. Unless the NEW of URL was directly followed by
			// DUP, it is popped to keep the stack balanced.
			if (!hasDupAfterUrlNew(javaNetType.operands, "URL", "java/net/URL")) {
				context.visitor.visitInsn(Opcodes.POP);
			}

			// Every constructor path has emitted a replacement call, so the original call is
			// always reported as handled.
			return true;

		} else if (name.equals("openConnection")) {

			return matchDescriptor(context, urlAspectClass, name, owner, urlDescriptorChars, desc, external);

		} else if (name.equals("openStream")) {

			return matchDescriptor(context, urlAspectClass, name, owner, urlDescriptorChars, desc, external);

		}

		return false;
	}

	/** Whether a NEW of URL is directly followed by a DUP among the operands
	 *
	 * @param operands pending operands
	 * @param shortName String
	 * @param fullName String
	 * @return boolean
	 */
	static boolean  hasDupAfterUrlNew(List<OpcodeValue<?>> operands, String shortName, String fullName) {

		boolean dup = false;
		for (int x = 0; x < operands.size(); x++) {

			OpcodeValue operand = operands.get(x);
			if(dup) {
				if(operand.getOpcode() == Opcodes.DUP) {
					return true;
				}
			}

			// The flag stays set for only one step, so the DUP must come right after the NEW. NEW
			// java/net/URL, DUP gives true; NEW java/net/URL, LDC, DUP gives false.
			if(operand.getOpcode() == Opcodes.NEW &&
					(operand.getValue().equals("URL") || operand.getValue().equals("java/net/URL"))) {
				dup = true;
			} else {
				dup = false;
			}
		}

		return false;
	}

}
