/*
 * Sends response header, redirect and cookie calls, matched by name alone on any owner, to the
 * HttpServletResponseAspect methods of the same name.
 */
package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;
import org.velriren.ee.dataflow.asm.aspects.sink.io.HttpServletResponseAspect;

/**
 * Matches the header, redirect and cookie methods of the response, calling
 * HttpServletResponseAspect with the response inserted as first argument.
 */
public class HttpServletResponseMatcher extends MethodMatcher {

	private static final String HTTP_RESPONSE_NAME = internalName(HttpServletResponseAspect.class);

	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
		if (DataFlowTools.equalsAny(name, "setHeader", "setDateHeader", "setIntHeader", "addHeader", "addIntHeader",
				"addDateHeader", "sendRedirect")) {
			// Prepends an Object receiver, so setHeader's (String, String)V becomes (Object,
			// String, String)V.
			return matchDescriptor(context, HTTP_RESPONSE_NAME, name, owner, RECEIVER_DESC, desc, isInterface);
		} else if (DataFlowTools.equalsAny(name, "addCookie")) {
			// addCookie uses a fixed (Object, Object)V, taking the receiver and the cookie as
			// Objects whatever the call's own descriptor is.
			return match(context, HTTP_RESPONSE_NAME, name, owner, desc, "(Ljava/lang/Object;Ljava/lang/Object;)V",
					isInterface);
		}
		return false;
	}
}
