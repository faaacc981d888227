/*
 * Redirects selected StringWriter calls to StringWriterAspect through matchDescriptor, with the
 * aspect method taking the name of the called method. isStringWriterMethod is the filter that
 * hookStringWriterCall applies first, and calls it rejects return false.
 */
package org.velriren.ee.dataflow.asm.matchers;

import java.io.StringWriter;

import org.velriren.ee.dataflow.asm.aspects.sink.io.StringWriterAspect;

/**
 * StringWriterHooks redirects StringWriter method calls to StringWriterAspect.
 */
public class StringWriterHooks extends MethodMatcher {

	private static final String stringWriterAspectClass = internalName(StringWriterAspect.class);

	/**
	 * Descriptor chars of StringWriter, handed to matchDescriptor.
	 */
	private static final char[] stringWriterChars = classDescriptor(StringWriter.class);

	/**
	 * Dispatches StringWriter methods to StringWriterAspect.
	 */
	public static boolean hookStringWriterCall(MethodContext context, String owner, String name, String desc, boolean external) {
		if (isStringWriterMethod(name, desc)) {
			return matchDescriptor(context, stringWriterAspectClass, name, owner, stringWriterChars, desc, external);
		}
		return false;
	}

	/** StringWriter methods (append, toString, getBuffer, write) that are redirected to the aspect. */
	public static boolean isStringWriterMethod(String name, String desc) {
		if ((name.equals("append")
				&& desc.equals("(Ljava/lang/CharSequence;)Ljava/io/StringWriter;"))
				|| desc.equals("(Ljava/lang/CharSequence;II)Ljava/io/StringWriter;")) {
			return true;
		}

		// toString and getBuffer are accepted with any descriptor.
		if (name.equals("toString") || name.equals("getBuffer")) {
			return true;
		}

		if ((name.equals("write") && desc.equals("(Ljava/lang/String;)V")) || desc.equals("(Ljava/lang/String;II)V")) {
			return true;
		}
		return false;

	}

}
