/*
 * Sends toStringUtf8() calls that return String to ByteStringAspect with no stack copy first; the
 * aspect's (String)String descriptor takes the returned String.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.source.ByteStringAspect;

public class ByteStringMatcher extends MethodMatcher {

	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
		if (name.equals("toStringUtf8") && desc.equals("()Ljava/lang/String;")) {
			return matchInvoke(context, opcode, owner, name, desc, isInterface, ByteStringAspect.internalName, "(Ljava/lang/String;)Ljava/lang/String;", 0);
		}
		return false;
	}
}
