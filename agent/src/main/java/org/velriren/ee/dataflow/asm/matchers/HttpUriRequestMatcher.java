/*
 * Matches getURI() returning URI with no stack copy first, so HttpUriRequestAspect.getURI, with
 * descriptor (URI)URI, works on the returned URI.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.io.HttpUriRequestAspect;

/**
 * Matches the getURI() method, passing the returned URI to
 * <code>HttpUriRequestAspect.getURI(uri)</code>.
 */
public class HttpUriRequestMatcher extends MethodMatcher {

	/**
	 * Replacing dots with slashes gives the same internal form that internalName produces.
	 */
	private static final String HTTP_URI_REQUEST_NAME = HttpUriRequestAspect.class.getName().replace(".", "/");

	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
		if (name.equals("getURI") && desc.equals("()Ljava/net/URI;")) {
			return matchInvoke(context, opcode, owner, name, desc, isInterface, HTTP_URI_REQUEST_NAME, "(Ljava/net/URI;)Ljava/net/URI;", 0);
		}
		return false;
	}

}
