/*
 * Collects stack frames through a reflectively loaded StackTraceReader, handing it the base
 * class's app-frame test and JSP resolver as callbacks. If that class cannot be loaded the
 * strategy reports itself unsupported. An empty result falls back to the Throwable-based base
 * implementation.
 */
package org.velriren.ee.agent.core.analyzers.stack;

import java.util.List;

import org.velriren.ee.commons.StackTraceReader;
import org.velriren.ee.commons.function.BiPredicate;
import org.velriren.ee.commons.function.Function;

public class JDK9StackStrategy extends StackTraceStrategy {

	StackTraceReader generator;

	BiPredicate<String, String> filter = new BiPredicate<String, String>() {
		public boolean appFrame(String className, String methodName) {
			return isAppFrame(className, methodName);
		}

		@Override
		public boolean test(String className, String methodName) {
			return appFrame(className, methodName);
		}
	};
	
	Function<StackTraceElement, StackTraceElement> mapper = new Function<StackTraceElement, StackTraceElement>() {
		public StackTraceElement resolve(StackTraceElement o) {
			return resolveJsp(o);
		}

		@Override
		public StackTraceElement apply(StackTraceElement o) {
			return resolve(o);
		}
	};

	public JDK9StackStrategy() {
		try {
			// Any failure to load or construct the class leaves generator null.
			generator = (StackTraceReader) Class.forName("org.velriren.ee.dataflow.jdk9.asm.aspects.propagation.JDK9Generator").getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
		}
	}

	@Override
	public boolean isSupported() {
		return generator != null;
	}

	@Override
	public StackTraceElement[] buildStack(int maxFrames, int maxResults, StackScope stackScope, ElementSelector filter) {
		// this.filter is the app-frame predicate, while the parameter filter is the caller's
		// selector; both are passed on.
		List stack = generator.doGetStack(stackScope.depth, maxFrames, maxResults, this.filter, mapper, filter);
		if (stack.isEmpty()) {
			return super.buildStack(maxFrames, maxResults, stackScope, filter);
		} else {
			return (StackTraceElement[]) stack.toArray(new StackTraceElement[stack.size()]);
		}
	}
}
