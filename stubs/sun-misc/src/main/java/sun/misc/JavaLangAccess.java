/* Compile-only stand-in for the JDK 8 internal interface; declared members only, not packed into the agent. */
package sun.misc;

public interface JavaLangAccess {

	int getStackTraceDepth(Throwable t);

	StackTraceElement getStackTraceElement(Throwable t, int i);
}
