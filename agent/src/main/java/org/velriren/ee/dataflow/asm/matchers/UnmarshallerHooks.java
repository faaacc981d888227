package org.velriren.ee.dataflow.asm.matchers;

/**
 * UnmarshallerHooks the javax.xml.bind.Unmarshaller unmarshal().
 */
public class UnmarshallerHooks extends MethodMatcher {

	private static final String unmarshallerAspectClass = toInternalName(
			"org.velriren.ee.dataflow.asm.aspects.source.UnmarshallerAspect");

	/**
	 * Receiver prefix, so the aspect's unmarshal takes the Unmarshaller before the
	 * XMLStreamReader.
	 */
	private static char[] unmarshallerChars = receiverDescriptor("javax.xml.bind.Unmarshaller");

	/** Unmarshaller unmarshal method called and redirects them to the aspect method
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookUnmarshal(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {

		// Only the XMLStreamReader overload is redirected. Other unmarshal sources stay direct.
		if (name.equals("unmarshal") && desc.equals("(Ljavax/xml/stream/XMLStreamReader;)Ljava/lang/Object;")) {
			return matchDescriptor(context, unmarshallerAspectClass, name, owner, unmarshallerChars, desc, external);
		}

		return false;
	}

}
