package org.velriren.ee.dataflow.asm.matchers;

/**
 * Marks the results of the ESAPI Encoder's HTML, XML and script encoders as XSS secure.
 */
public class OwaspEncoderMatcher extends MethodMatcher {

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return CustomEscapeMatcher.matchEscape(context, opcode, owner, name, desc, isInterface, "encodeForHTML",
                "encodeForHTMLAttribute", "encodeForXML", "encodeForXMLAttribute", "encodeForJavaScript", "encodeForVBScript");
    }
}
