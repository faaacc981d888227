package org.velriren.ee.dataflow.asm.matchers;

import org.velriren.ee.dataflow.asm.aspects.sink.io.PathsAspect;

/**
 * Matches the static Paths.get methods, calling PathsAspect.get with the same arguments.
 */
public class PathsMatcher extends MethodMatcher {

    private static final String PATHS_NAME = internalName(PathsAspect.class);

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        // Static calls, so the aspect descriptor is the original one.
        if (name.equals("get") && (desc.equals("(Ljava/net/URI;)Ljava/nio/file/Path;")
                || desc.equals("(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;"))) {
            return match(context, PATHS_NAME, name, owner, desc, desc, isInterface);
        }
        return false;
    }
}
