/* Compile-only stand-in for the JDK 8 internal class; declared members only, not packed into the agent. */
package sun.misc;

public class BASE64Encoder {

	public String encode(byte[] bytes) {
		throw new UnsupportedOperationException();
	}
}
