/*
 * Keeps a list of applications that subscribed with a metrics manager, and on each report call
 * turns each subscriber's registry into JSON posted to the console's metrics endpoint. subscribe
 * and unsubscribe change the shared list while holding the list's own lock, and report walks it by
 * index. For each entry the payload is built first, then the manager is reset, then the request is
 * sent. Each report therefore carries only what was recorded since the previous one, apart from
 * the session counters that the reset keeps.
 */
package org.velriren.ee.commons.metrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lib.com.codahale.metrics.Clock;
import lib.com.codahale.metrics.MetricFilter;
import lib.com.codahale.metrics.MetricRegistry;
import lib.com.codahale.metrics.json.MetricsModule;
import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.core.Version;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.Assertions;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.services.MetricsFacade;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;

public class DefaultMetricsFacade implements MetricsFacade {

    private static final Logger logger = LoggerFactory.getLogger(MetricsFacade.class.getSimpleName());

    /**
     * MetricFilter.ALL, so each registry query in buildPayload returns every metric of that type.
     */
    private final MetricFilter metricFilter = MetricFilter.ALL;

    private final Clock clock;

    private final String metricsUrl;

    private final Version version;

    private final ObjectMapper mapper;

    /**
     * List of applications that are sending metrics
     */
    private final List<ApplicationSendingMetrics> sendingMetrics = new ArrayList<ApplicationSendingMetrics>();

    public DefaultMetricsFacade(final String consoleUrl) {
        // Rates are written per second and durations in milliseconds, and the final false leaves
        // the raw histogram samples out of the JSON.
        this(consoleUrl, new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
    }

    protected DefaultMetricsFacade(final String consoleUrl, final MetricsModule module) {
        Assertions.notNull(consoleUrl);
        Assertions.notNull(module);

        this.clock = Clock.defaultClock();
        // registerModule returns the mapper itself, so the chained call keeps one mapper that
        // knows how to write registry metrics.
        this.mapper = new ObjectMapper().registerModule(module);
        this.version = module.version();
        this.metricsUrl = buildUrl(consoleUrl);
    }

    @Override
    public void report() {
        // An exception while handling one entry is logged at debug level and the loop moves on to
        // the next index, so one failing application does not stop the others from being reported.
        for (int i = 0; i < sendingMetrics.size(); i++) {
            org.velriren.ee.commons.app.services.MetricsManager metricsManager = null;
            try {
                final ApplicationSendingMetrics applicationMetrics = sendingMetrics.get(i);
                metricsManager = applicationMetrics.getMetricsManager();

                sendMetrics(applicationMetrics.getApplication(), metricsManager);

            } catch (final Exception e) {
                logger.debug("Concurrency problem.", e);
            }
        }
    }

    protected void sendMetrics(final String application,
            final org.velriren.ee.commons.app.services.MetricsManager metricsManager) {

        logger.debug("Sending metrics for the application {} to the console.", application);

        // The payload holds the metric objects themselves. reset then removes them from the
        // registry and registers fresh ones, so the JSON written afterwards shows the values
        // recorded before the reset.
        final Map<String, ? extends Object> data = buildPayload(application, metricsManager);

        // Reset the metrics once the payload is built, before sending it
        metricsManager.reset();

        try {
            // A serialization failure is logged as an error, while an IOException from sending is
            // swallowed. In both cases the metrics are already reset, so that interval's data is
            // not sent again on the next report.
            ConsoleConnectionManager.processRequest(ConsoleConnectionManager.ClientType.NO_CACHE, metricsUrl,
                    HttpMethod.POST, this.mapper.writeValueAsString(data));
        } catch (final JsonProcessingException e) {
            logger.error("Error generating metrics on Json", e);
        } catch (final IOException e) {
            // Sending errors are not logged here
        }
    }

    /**
     * The result has two keys, appName and metrics. metrics maps version, timestamp (clock
     * milliseconds) and one entry per metric type, with histograms under the singular key
     * histogram.
     */
    protected Map<String, Object> buildPayload(final String application,
            final org.velriren.ee.commons.app.services.MetricsManager metricsManager) {

        final long timestamp = clock.getTime();

        final MetricRegistry registry = metricsManager.getRegistry();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("version", version.toString());
        data.put("timestamp", timestamp);

        data.put("gauges", registry.getGauges(metricFilter));
        data.put("counters", registry.getCounters(metricFilter));
        data.put("histogram", registry.getHistograms(metricFilter));
        data.put("meters", registry.getMeters(metricFilter));
        data.put("timers", registry.getTimers(metricFilter));

        Map<String, Object> metrics = new HashMap<String, Object>();
        metrics.put("appName", application);
        metrics.put("metrics", data);

        return metrics;
    }

    /**
     * @param consoleUrl Hdiv Console url
     * @return Url to the metrics resource
     */
    protected String buildUrl(final String consoleUrl) {
        // No slash is trimmed, so a console URL ending in a slash gives a double slash before api.
        return consoleUrl + "/api/metrics";
    }

    @Override
    public void subscribe(final String application,
            final org.velriren.ee.commons.app.services.MetricsManager metricsManager) {
        logger.info("Subscribing application {} to metrics.", application);
        synchronized (sendingMetrics) {
            // Names are not checked for duplicates: subscribing the same application twice adds
            // two entries, and both are reported.
            sendingMetrics.add(new ApplicationSendingMetrics(application, metricsManager));
        }
    }

    @Override
    @Deprecated
    public void unsubscribe(final String application) {
        unsubscribe(Applications.getApplication(application));
    }

    @Override
    public void unsubscribe(final Application application) {
        final String appName = application.getName();
        logger.info("Unsubscribing application {} to metrics.", appName);
        synchronized (sendingMetrics) {
            for (int i = 0; i < sendingMetrics.size(); i++) {
                final ApplicationSendingMetrics metrics = sendingMetrics.get(i);
                // Removes every entry with a matching name. The i-- keeps the index on the element
                // that slid into the removed slot, so for [a, a, b] both a entries are removed.
                if (metrics != null && metrics.getApplication().equals(appName)) {
                    sendingMetrics.remove(i);
                    i--;
                }
            }
        }
    }

}
