package org.velriren.ee.commons.app.services;

/**
 * Collects the metrics of each application for the console.
 */
public interface MetricsFacade extends ConsoleFacade {

	void subscribe(String application, MetricsManager metricsManager);
}
