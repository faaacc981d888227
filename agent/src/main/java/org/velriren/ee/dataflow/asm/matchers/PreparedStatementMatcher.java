package org.velriren.ee.dataflow.asm.matchers;

/**
 * A PreparedStatement or CallableStatement run with its own SQL text goes through the Statement
 * checks; the text it was prepared with was checked by ConnectionMatcher.
 */
public class PreparedStatementMatcher extends MethodMatcher {

    public static boolean matches(MethodContext context, String owner, String name, String desc, boolean isInterface) {
        return StatementMatcher.matches(context, owner, name, desc, isInterface);
    }
}
