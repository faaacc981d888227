package org.velriren.ee.dataflow.asm.matchers;

import java.util.HashSet;
import java.util.Set;

import org.velriren.ee.dataflow.asm.aspects.source.FileItemAspect;

/**
 * Matches the getters of uploaded file items (servlet Part and commons-fileupload FileItem),
 * calling FileItemAspect with the item inserted as first argument, typed as Object.
 */
public class FileItemMatcher extends MethodMatcher {

    private static final String FILE_ITEM_NAME = internalName(FileItemAspect.class);

    /**
     * name + descriptor of every call that has an aspect method of the same name.
     */
    private static final Set<String> METHODS = new HashSet<String>();

    static {
        final String s = "Ljava/lang/String;";
        METHODS.add("getContentType()" + s);
        METHODS.add("getFieldName()" + s);
        METHODS.add("getName()" + s);
        METHODS.add("getString()" + s);
        METHODS.add("getString(" + s + ")" + s);
        METHODS.add("getSubmittedFileName()" + s);
        METHODS.add("getHeader(" + s + ")" + s);
    }

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return matchGetter(context, owner, name, desc, isInterface);
    }

    public static boolean matchesServletPart(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        return matchGetter(context, owner, name, desc, isInterface);
    }

    /**
     * The aspect resolves the getter on the runtime class of the item, so one set of names serves
     * both item types.
     */
    private static boolean matchGetter(MethodContext context, String owner, String name, String desc, boolean isInterface) {
        if (METHODS.contains(name + desc)) {
            return matchDescriptor(context, FILE_ITEM_NAME, name, owner, RECEIVER_DESC, desc, isInterface);
        }
        return false;
    }
}
