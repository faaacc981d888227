/*
 * Recognizes calls to a method named random with descriptor ()D, whatever the owner, and passes
 * them to match with the math aspect's internal name; any other call returns false.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.MathAspect;

public class MathRandomMatcher extends MethodMatcher {
	private final static String mathAspectName = internalName(MathAspect.class);
			
	public static boolean isRandomCall(MethodContext context, int pos, String owner, String name, String desc, boolean itf) {
		if (name.equals("random") && desc.equals("()D")) {
			return match(context, mathAspectName, name, owner, desc, desc, itf);
		}		
		return false;
	}
}
