package org.velriren.ee.dataflow.asm.matchers;

import java.io.Writer;

import org.velriren.ee.dataflow.asm.aspects.sink.io.WriterAspect;

/**
 * Instruments calls to the write methods of any Writer.
 */
public class WriterHooks extends MethodMatcher {

	private static final String writerAspectClass = internalName(WriterAspect.class);

	private static final char[] writerChars = classDescriptor(Writer.class);

	/** Writer write methods called and redirects them to the aspect methods
	 *
	 * @param context method being analyzed
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookWriterCall(MethodContext context, String owner, String name, String desc, boolean external) {

		// Skipped once the method is marked analyzed. Otherwise the aspect keeps the write name
		// and takes the Writer receiver first.
		if (isWriteWithString(name, desc) && !context.analyzed) {
			return matchDescriptor(context, writerAspectClass, name, owner, writerChars, desc, external);
		}

		return false;
	}

	/** Write methods whose descriptor takes a String
	 *
	 * @param name method name
	 * @param desc methods descriptor
	 * @return boolean
	 */
	public static boolean isWriteWithString(String name, String desc) {
		// This is a substring test, so both write(String) and write(String, int, int) qualify.
		return name.equals("write") && desc.contains("Ljava/lang/String");
	}

}
