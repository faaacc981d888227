package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.io.WicketResponseAspect;

/**
 * Instruments the write calls of the WicketWebResponse class.
 */
public class WicketResponseHooks extends MethodMatcher {

	/** WicketWebResponse methods called and redirects them to WicketResponseAspect.
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookWicketWrite(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {

		// Skipped once the method is marked analyzed. The aspect takes and returns the
		// CharSequence, so the write target stays on the stack.
		if (!context.analyzed && name.equals("write") && desc.equals("(Ljava/lang/CharSequence;)V")) {
			match(context, WicketResponseAspect.internalClassName, name, owner, desc,
					"(Ljava/lang/CharSequence;)Ljava/lang/CharSequence;", false);
		}

		// Returns false even after a match, so the call is never reported as replaced.
		return false;
	}

}
