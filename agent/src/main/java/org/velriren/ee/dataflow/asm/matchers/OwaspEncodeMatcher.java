package org.velriren.ee.dataflow.asm.matchers;

/**
 * Marks the results of the OWASP Java Encoder's HTML, XML and JavaScript encoders as XSS secure.
 */
public class OwaspEncodeMatcher extends MethodMatcher {

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return CustomEscapeMatcher.matchEscape(context, opcode, owner, name, desc, isInterface, "forHtml", "forHtmlContent",
                "forHtmlAttribute", "forHtmlUnquotedAttribute", "forXml", "forXmlContent", "forXmlAttribute", "forJavaScript",
                "forJavaScriptAttribute", "forJavaScriptBlock", "forJavaScriptSource");
    }
}
