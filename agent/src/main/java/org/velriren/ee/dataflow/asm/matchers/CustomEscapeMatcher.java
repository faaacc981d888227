/*
 * Matches escaping calls by name against a list the caller gives, then routes each through an
 * aspect that also receives the input. matchEscape uses CustomEscapeAspect and forces the aspect
 * method name to escape. matchEscapeNamed takes the aspect class from the caller and keeps each
 * matched name. Both end in matchEscapeWithRule, which accepts only one- and two-String signatures
 * returning String.
 */
package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.DUP;
import static lib.org.objectweb.asm.Opcodes.DUP2;

import org.velriren.ee.dataflow.asm.aspects.propagation.CustomEscapeAspect;

/**
 * Matches escape methods taking and returning Strings, routing them through
 * an escape aspect.
 */
public class CustomEscapeMatcher extends MethodMatcher {

    private static final String CUSTOM_ESCAPE_NAME = internalName(CustomEscapeAspect.class);

    public static boolean matchEscape(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface,
            String... escapeMethods) {
        // escapeJS(String), for example, goes to CustomEscapeAspect.escape with descriptor
        // (String, String)String.
        return matchEscapeWithRule(context, opcode, owner, name, desc, isInterface, "escape", CUSTOM_ESCAPE_NAME, escapeMethods);
    }

    public static boolean matchEscapeNamed(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface,
            String aspectInternalName, String... escapeMethods) {
        // A null override means the aspect method has the same name as the list entry that
        // matched.
        return matchEscapeWithRule(context, opcode, owner, name, desc, isInterface, null, aspectInternalName, escapeMethods);
    }

    public static boolean matchEscapeWithRule(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface,
            String overrideName, String aspectInternalName, String... escapeMethods) {
        // The first entry equal to the call name with a known descriptor wins. An empty list, or
        // any other descriptor, returns false.
        for (String entry : escapeMethods) {
            // (String, String)String
            if (name.equals(entry) && desc.equals("(Ljava/lang/String;)Ljava/lang/String;")) {
                // For a static call, DUP copies the input: s becomes s, s, and the call leaves s,
                // result for the aspect.
                return matchInvokeWith(context, opcode, owner, name, desc, isInterface, aspectInternalName, overrideName != null ? overrideName : entry,
                        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", DUP);
            }
            // (String, String, String)String
            if (name.equals(entry) && desc.equals("(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")) {
                // For a static call, DUP2 copies both inputs: a, b becomes a, b, a, b, and the
                // call leaves a, b, result.
                return matchInvokeWith(context, opcode, owner, name, desc, isInterface,
                        aspectInternalName, overrideName != null ? overrideName : entry, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", DUP2);
            }
        }
        // No entry matched the name together with a supported descriptor.
        return false;
    }
}
