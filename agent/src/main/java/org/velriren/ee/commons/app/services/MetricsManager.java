/*
 * Metrics contract: counts all and validated requests, offers reset, and exposes the
 * MetricRegistry.
 */
package org.velriren.ee.commons.app.services;

import lib.com.codahale.metrics.MetricRegistry;

/**
 * Generic interface of Metric Manager.
 *
 */
public interface MetricsManager extends MetricsManagerLegacy {

    void increaseAllRequests();

    void increaseValidatedRequests();

    void reset();

    MetricRegistry getRegistry();
}
