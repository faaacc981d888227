package org.velriren.ee.commons.app.services;

import java.util.concurrent.TimeUnit;

import org.velriren.ee.commons.app.model.MetricsTimerContext;

/**
 * The timers and counters of an application's metrics.
 */
public interface MetricsManagerLegacy {

	MetricsTimerContext startValidationTime();

	MetricsTimerContext startResponseTime();

	void updateValidationTime(long initTime, TimeUnit timeUnit);

	void updateRenderTime(long initTime, TimeUnit timeUnit);

	void updateResponseTime(long initTime, TimeUnit timeUnit);

	void updateRenderTimer(long initTime, TimeUnit timeUnit);

	void increaseValidatedParams();

	void increaseAllParams(long increase);

	void increaseStateSize(long increase);

	void decreaseStateSize(long decrease);

	void increaseActiveSessions();

	void decreaseActiveSessions();
}
