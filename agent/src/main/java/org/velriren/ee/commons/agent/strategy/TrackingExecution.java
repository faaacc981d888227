/*
 * Wraps another ExecutionStrategy and delegates each decision to it, while recording the calling
 * thread's stack trace for getStack. Subclasses supply close.
 */
package org.velriren.ee.commons.agent.strategy;

import org.velriren.ee.commons.agent.services.FilterExecutionStrategyService;

public abstract class TrackingExecution implements ExecutionStrategy, FilterExecutionStrategyService.FilterExecution {

	private final ExecutionStrategy delegate;

	private StackTraceElement[] stack;

	public TrackingExecution(ExecutionStrategy strategy) {
		this.delegate = strategy;
	}

	@Override
	public boolean shouldExecute(String uri) {
		// Overwritten on every check, so getStack reports only the latest caller and returns null
		// before the first check.
		stack = Thread.currentThread().getStackTrace();
		return delegate.shouldExecute(uri);
	}

	@Override
	public StackTraceElement[] getStack() {
		return stack;
	}
}
