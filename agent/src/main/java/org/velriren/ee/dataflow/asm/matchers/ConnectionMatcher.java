package org.velriren.ee.dataflow.asm.matchers;


/**
 * Matches the prepareCall and prepareStatement methods on java.sql.Connection,
 * calling ConnectionAspect with the connection inserted as first argument.
 */
public class ConnectionMatcher extends MethodMatcher {

	private static final String CONNECTION_NAME = "org/velriren/ee/dataflow/asm/aspects/sink/sql/ConnectionAspect";
	private static final char[] CONNECTION_DESC = "(Ljava/sql/Connection;".toCharArray();

    public static boolean matches(MethodContext context, String name, String desc, boolean isInterface) {
        if (name.equals("prepareStatement") || name.equals("prepareCall")) {
            // The owner is always java/sql/Connection, whatever owner the call has; e.g.
            // (String)PreparedStatement becomes (Connection, String)PreparedStatement.
            return matchDescriptor(context, CONNECTION_NAME, name, "java/sql/Connection", CONNECTION_DESC, desc, isInterface);
        }
        return false;
    }
}
