package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.propagation.ApacheTaglibsEscapeXMLAspect;

/**
 * Matches the taglibs EscapeXML.escape method, calling
 * <code>ApacheTaglibsEscapeXMLAspect.escape(input, result)</code>.
 */
public class EscapeXmlMatcher extends MethodMatcher {

    private static final String ESCAPE_XML_NAME = internalName(ApacheTaglibsEscapeXMLAspect.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, isInterface, ESCAPE_XML_NAME, "escape");
    }
}
