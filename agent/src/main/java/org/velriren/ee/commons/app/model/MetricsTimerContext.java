package org.velriren.ee.commons.app.model;

import lib.com.codahale.metrics.Timer;

/**
 * A timing started on one of an application's metrics timers.
 */
public class MetricsTimerContext {

	private final Timer.Context context;

	public MetricsTimerContext(Timer timer) {
		this.context = timer.time();
	}
}
