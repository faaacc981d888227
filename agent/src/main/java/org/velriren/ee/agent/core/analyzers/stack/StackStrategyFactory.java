package org.velriren.ee.agent.core.analyzers.stack;

import java.util.Arrays;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

/**
 * Exposes the generation strategy for stack traces for the current servers
 * environment
 */
public class StackStrategyFactory {

	private static final Logger LOG = LoggerFactory.getLogger("StackGenerator");

	/**
	 * Chosen once during class initialization and shared by every caller.
	 */
	private static final StackTraceStrategy strategy;

	static {
		// Order is preference, and the first supported strategy wins. Portable is always
		// supported, so strategy is never null.
		List<StackTraceStrategy> ordered = Arrays.asList(
				new HotSpotStackStrategy(),
				new JDK9StackStrategy(),
				new PortableStackStrategy()
			);
		StackTraceStrategy selected = null;
		for (StackTraceStrategy stackStrategy : ordered) {
			if (stackStrategy.isSupported()) {
				LOG.debug("Using " + stackStrategy + " for stacktrace generation");
				selected = stackStrategy;
				break;
			}
		}
		strategy = selected;
	}

	/**
	 * Retrieves an optimized strategy for a specific environment
	 */
	public static StackTraceStrategy getStrategy() {
		return strategy;
	}
}
