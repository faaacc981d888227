package org.velriren.ee.commons.agent.services;

import java.io.Closeable;

public interface FilterExecutionStrategyService {

	/**
	 * Closing restores the strategy active before track(). getStack shows the last checked call.
	 */
	public interface FilterExecution extends Closeable {

		StackTraceElement[] getStack();
	}

	/**
	 * Change execution strategy to the one tracking every time should analyse method
	 * called. Call close to leave tracking mode.
	 * 
	 * @return tracking strategy service
	 */
	FilterExecution track();
}
