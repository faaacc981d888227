package org.velriren.ee.dataflow.asm.matchers;


/**
 * Matches ResultSet.getString by index or label, calling ResultSetAspect with the result set
 * inserted as first argument.
 */
public class ResultSetMatcher extends MethodMatcher {

    private static final String RESULT_SET_NAME = "org/velriren/ee/dataflow/asm/aspects/sink/sql/ResultSetAspect";
    private static final char[] RESULT_SET_DESC = "(Ljava/sql/ResultSet;".toCharArray();

    public static boolean matches(MethodContext context, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("getString")
                && (desc.equals("(I)Ljava/lang/String;") || desc.equals("(Ljava/lang/String;)Ljava/lang/String;"))) {
            return matchDescriptor(context, RESULT_SET_NAME, name, owner, RESULT_SET_DESC, desc, isInterface);
        }
        return false;
    }
}
