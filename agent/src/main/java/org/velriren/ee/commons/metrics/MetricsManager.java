/*
 * Holds one metric registry with three timers and six counters that the agent updates as requests
 * are validated, rendered and answered, and as sessions and state grow or shrink. The fields cache
 * the registry's metric objects so that updates skip name lookups. reset removes every metric
 * except the session ones and then calls initMetrics again. For that reason each field has to be
 * re-read from the registry after a reset rather than kept across it.
 */
package org.velriren.ee.commons.metrics;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.com.codahale.metrics.Counter;
import lib.com.codahale.metrics.Metric;
import lib.com.codahale.metrics.MetricFilter;
import lib.com.codahale.metrics.MetricRegistry;
import lib.com.codahale.metrics.Timer;

import org.velriren.ee.commons.app.model.MetricsTimerContext;

public class MetricsManager implements org.velriren.ee.commons.app.services.MetricsManager {

    private final MetricRegistry registry = new MetricRegistry();

    private Timer validationTimer;
    private Timer renderTimer;
    private Timer responseTimer;
    private Counter validatedRequests;
    private Counter allRequests;
    private Counter validatedParams;
    private Counter allParams;
    private Counter stateSize;
    private Counter activeSessions;

    public MetricsManager() {
        // Must run before any update method, since every field starts out null.
        initMetrics();
    }

    @Override
    public MetricsTimerContext startValidationTime() {
        return new MetricsTimerContext(validationTimer);
    }

    @Override
    public MetricsTimerContext startResponseTime() {
        return new MetricsTimerContext(responseTimer);
    }

    @Override
    public void updateRenderTimer(long initTime, TimeUnit timeUnit) {
        renderTimer.update(initTime, timeUnit);
    }

    @Override
    public void reset() {
        // Example: the name built by MetricRegistry.name(MetricsManager.class, "state-size")
        // contains state-size, so the filter returns false and that counter keeps its count in the
        // registry.
        registry.removeMatching(new ResetMetricFilter());
        initMetrics();
    }

    private void initMetrics() {
        // Each name is this class's fully qualified name plus a dot and the suffix. registry.timer
        // and registry.counter return the metric already registered under that name if there is
        // one, so the kept session counters are picked up again with their counts instead of being
        // replaced.
        validationTimer = registry.timer(MetricRegistry.name(MetricsManager.class, "validation-time"));
        renderTimer = registry.timer(MetricRegistry.name(MetricsManager.class, "render-time"));
        responseTimer = registry.timer(MetricRegistry.name(MetricsManager.class, "response-time"));
        validatedRequests = registry.counter(MetricRegistry.name(MetricsManager.class, "validated-requests"));
        allRequests = registry.counter(MetricRegistry.name(MetricsManager.class, "all-requests"));
        validatedParams = registry.counter(MetricRegistry.name(MetricsManager.class, "validated-params"));
        allParams = registry.counter(MetricRegistry.name(MetricsManager.class, "all-params"));

        if (!registry.getMetrics().containsKey(MetricRegistry.name(MetricsManager.class, "session-size"))) {
            stateSize = registry.counter(MetricRegistry.name(MetricsManager.class, "state-size"));
            activeSessions = registry.counter(MetricRegistry.name(MetricsManager.class, "active-sessions"));
        }
    }

    @Override
    public void updateValidationTime(long initTime, TimeUnit timeUnit) {
        validationTimer.update(initTime, timeUnit);
    }

    @Override
    public void updateRenderTime(long initTime, TimeUnit timeUnit) {
        renderTimer.update(initTime, timeUnit);
    }

    @Override
    public void updateResponseTime(long initTime, TimeUnit timeUnit) {
        responseTimer.update(initTime, timeUnit);
    }

    @Override
    public void increaseValidatedRequests() {
        validatedRequests.inc();
    }

    @Override
    public void increaseAllRequests() {
        allRequests.inc();
    }

    @Override
    public void increaseValidatedParams() {
        validatedParams.inc();
    }

    @Override
    public void increaseAllParams(long increase) {
        allParams.inc(increase);
    }

    @Override
    public void increaseStateSize(long increase) {
        // stateSize and activeSessions keep running totals across resets, so each increase must be
        // matched by its decrease or the total drifts.
        stateSize.inc(increase);
    }

    @Override
    public void decreaseStateSize(long decrease) {
        stateSize.dec(decrease);
    }

    @Override
    public void increaseActiveSessions() {
        activeSessions.inc();
    }

    @Override
    public void decreaseActiveSessions() {
        activeSessions.dec();
    }

    @Override
    public MetricRegistry getRegistry() {
        return registry;
    }

    /**
     * Matches every metric except the session related ones, which survive a reset.
     */
    class ResetMetricFilter implements MetricFilter {

        List<String> excludedPrefixes = Arrays.asList("session-size", "active-sessions", "state-size");

        @Override
        public boolean matches(String name, Metric metric) {
            // contains is used, not startsWith, so any of the three words anywhere in the full
            // name excludes the metric; anything matching none of them is removed.
            for (String prefix : excludedPrefixes) {
                if (name.contains(prefix)) {
                    return false;
                }
            }
            return true;
        }

    }
}
