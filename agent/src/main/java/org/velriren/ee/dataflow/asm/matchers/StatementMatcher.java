package org.velriren.ee.dataflow.asm.matchers;


/**
 * Matches the Statement methods that take the SQL text (execute, executeQuery, executeUpdate,
 * addBatch), calling StatementAspect with the statement inserted as first argument.
 */
public class StatementMatcher extends MethodMatcher {

    private static final String STATEMENT_NAME = "org/velriren/ee/dataflow/asm/aspects/sink/sql/StatementAspect";
    private static final char[] STATEMENT_DESC = "(Ljava/sql/Statement;".toCharArray();

    public static boolean matches(MethodContext context, String owner, String name, String desc, boolean isInterface) {
        if ((name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate") || name.equals("addBatch"))
                && desc.startsWith("(Ljava/lang/String;")) {
            return matchDescriptor(context, STATEMENT_NAME, name, "java/sql/Statement", STATEMENT_DESC, desc, isInterface);
        }
        return false;
    }
}
