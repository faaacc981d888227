package org.velriren.ee.dataflow.asm.matchers;

import java.util.Formatter;

import org.velriren.ee.dataflow.asm.aspects.propagation.FormatterAspect;

/**
 * Matches the format method, emitting a call to FormatterAspect.format with
 * the java.util.Formatter inserted as first argument.
 */
public class FormatterMatcher extends MethodMatcher {

    private static final String FORMATTER_NAME = internalName(FormatterAspect.class);
    private static char[] FORMATTER_DESC = classDescriptor(Formatter.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("format")) {
            // Any format call on any owner matches; the Formatter is put first, e.g. (String,
            // Object[])Formatter becomes (Formatter, String, Object[])Formatter.
            return matchDescriptor(context, FORMATTER_NAME, name, owner, FORMATTER_DESC, desc, isInterface);
        }
        return false;
    }
}
