package org.velriren.ee.dataflow.asm.matchers;

import java.util.regex.Pattern;

import org.velriren.ee.dataflow.asm.aspects.sink.PatternAspect;

/**
 * Matches Pattern.matcher(CharSequence), calling
 * <code>PatternAspect.matcher(pattern, input)</code>.
 */
public class PatternMatcher extends MethodMatcher {

    private static final String PATTERN_NAME = internalName(PatternAspect.class);
    private static final char[] PATTERN_DESC = classDescriptor(Pattern.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("matcher") && desc.equals("(Ljava/lang/CharSequence;)Ljava/util/regex/Matcher;")) {
            return matchDescriptor(context, PATTERN_NAME, name, owner, PATTERN_DESC, desc, isInterface);
        }
        return false;
    }
}
