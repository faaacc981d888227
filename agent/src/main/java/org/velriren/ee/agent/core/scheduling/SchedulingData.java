package org.velriren.ee.agent.core.scheduling;

import java.util.concurrent.TimeUnit;

/**
 * When a ScheduledTask runs: first after the initial delay, then every period, both in the time
 * unit. A period of zero or less means the task is disabled.
 */
public class SchedulingData {

    private final long initialDelay;

    private final long period;

    private final TimeUnit timeUnit;

    public SchedulingData(long initialDelay, long period, TimeUnit timeUnit) {
        this.initialDelay = initialDelay;
        this.period = period;
        this.timeUnit = timeUnit;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public long getPeriod() {
        return period;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    @Override
    public String toString() {
        return "initialDelay=" + initialDelay + ", period=" + period + ", timeUnit=" + timeUnit;
    }
}
