package org.velriren.ee.dataflow.asm.matchers;

/**
 * Matches a fixed set of escape method names, delegating to
 * {@link CustomEscapeMatcher}.
 */
public class EscapeMatcher {

	public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc,
			boolean isInterface) {
		if (name.equals("escape") && desc.equals("(Ljava/lang/String;I)Ljava/lang/String;")) {
			// escape(String, int) is not handled
			return false;
		}
		// Every listed name goes to CustomEscapeAspect's "escape", with one or two String
		// arguments.
		return CustomEscapeMatcher.matchEscape(context, opcode, owner, name, desc, isInterface, "escape",
				"escapeAttribute", "escapeCSS", "escapeHREF", "escapeJS", "escapeJSLink", "escapeURL", "escapeXPath",
				"escapeXPathAttribute");
	}
}
