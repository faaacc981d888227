/*
 * Reads the stack frames of a Throwable one index at a time through the JDK-internal
 * JavaLangAccess on Java 7 and 8 runtimes. StackStrategyFactory tries it before the JDK 9 and
 * portable strategies.
 */
package org.velriren.ee.agent.core.analyzers.stack;

import java.util.Iterator;
import java.util.NoSuchElementException;

import sun.misc.JavaLangAccess;
import sun.misc.SharedSecrets;

/**
 * StackTraceStrategy class that reads the stack trace elements through
 * the HotSpot-only JavaLangAccess shortcut.
 */
public class HotSpotStackStrategy extends StackTraceStrategy {
	
	private static final String vmName = "HotSpot";

	static JavaLangAccess javaLangAccess;
	static {
		// Any failure, including the class being absent, leaves javaLangAccess null, which makes
		// isSupported return false.
		try {
			javaLangAccess = lookupJavaLangAccess();
		} catch (Throwable t) {
		}
	}

	private static JavaLangAccess  lookupJavaLangAccess() {
		return SharedSecrets.getJavaLangAccess();
	}

	@Override
	public boolean isSupported() {
		try {
			String version = System.getProperty("java.version");
			if (version.length() > 3 && version.startsWith("1.")) {
				// Reads the single digit after '1.': "1.8.0_202" gives 8, while versions such as
				// "11.0.2" do not start with "1." and are rejected.
				int num = Integer.parseInt(Character.toString(version.charAt(2)));
				// we have in local variable num the version, if is greater or equal 7 we can use getStackTraceElement
				if (num >= 7 && javaLangAccess != null) {
					javaLangAccess.getStackTraceElement(new Throwable(), 0); // const call for fast fail
					return true;
				}
			}
		} catch (Throwable t) {
		}
		return false;
	}
	
	@Override
	protected Iterator<StackTraceElement> stackIterator(final Throwable throwable, int limit, int flags) {
		return new Iterator() {
			// index starts at the third argument, which buildStack passes as the scope depth. For
			// example, depth 2, limit 5 and 40 frames yield frames 2, 3 and 4.
			int index = flags;
			int end = Math.min(javaLangAccess.getStackTraceDepth(throwable), limit);

			@Override
			public boolean hasNext() {
				return index < end;
			}

			public StackTraceElement nextElement() {
				if (index >= end)
					throw new NoSuchElementException();
				++index;
				return javaLangAccess.getStackTraceElement(throwable, index - 1);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Object next() {
				return nextElement();
			}

		};
	}
	
	@Override
	public String toString() {
		return vmName;
	}
}
