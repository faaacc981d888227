package org.velriren.ee.commons.metrics;

import java.util.Date;

/**
 * Container class to store the state of an application that will start sending metrics.
 * 
 */
class ApplicationSendingMetrics {

    /**
     * Name of the application that will send metrics
     */
    private final String application;

    /**
     * Timestamp of the date this application start to send metrics
     */
    private final Date dateSent;

    private final org.velriren.ee.commons.app.services.MetricsManager metricsManager;

    /**
     * Records the moment of subscription; the application name and manager are kept as given.
     */
    public ApplicationSendingMetrics(final String application,
            final org.velriren.ee.commons.app.services.MetricsManager metricsManager) {
        this.application = application;
        this.metricsManager = metricsManager;

        this.dateSent = new Date();
    }

    /**
     * Copies name and manager only; dateSent is taken afresh, so the copy carries its own creation
     * time.
     */
    public ApplicationSendingMetrics(final ApplicationSendingMetrics source) {
        this(source.getApplication(), source.getMetricsManager());
    }

    public String getApplication() {
        return application;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public org.velriren.ee.commons.app.services.MetricsManager getMetricsManager() {
        return metricsManager;
    }

}
