package org.velriren.ee.dataflow.asm.matchers;

/**
 * The AntiSamy scanners hand back the cleaned HTML through trim(original, cleaned): its result is
 * marked XSS secure when the original was tainted.
 */
public class AntiSamyTrimMatcher extends MethodMatcher {

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return CustomEscapeMatcher.matchEscape(context, opcode, owner, name, desc, isInterface, "trim");
    }
}
