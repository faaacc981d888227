/* Compile-only stand-in for the JDK 8 internal class; declared members only, not packed into the agent. */
package sun.misc;

public class SharedSecrets {

	public static JavaLangAccess getJavaLangAccess() {
		throw new UnsupportedOperationException();
	}
}
