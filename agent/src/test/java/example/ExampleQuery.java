package example;

/**
 * An application class as the example's /sql servlet has it: a query built from a request value.
 */
public class ExampleQuery {

	public static String query(String name) {
		return "SELECT id FROM users WHERE name = '" + name + "'";
	}
}
