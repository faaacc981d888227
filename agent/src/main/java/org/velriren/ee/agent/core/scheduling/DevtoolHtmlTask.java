package org.velriren.ee.agent.core.scheduling;

import java.util.concurrent.TimeUnit;

/**
 * Placeholder for a periodic devtool job whose purpose the code does not say. Until it is
 * specified it is disabled: its period is 0, so the TaskScheduler only prints that it is disabled,
 * and its runnable does nothing.
 */
public class DevtoolHtmlTask implements ScheduledTask {

    private final SchedulingData schedulingData = new SchedulingData(0, 0, TimeUnit.SECONDS);

    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // nothing to do until the task is specified
        }

    };

    @Override
    public SchedulingData getSchedulingData() {
        return schedulingData;
    }

    @Override
    public Runnable getRunnable() {
        return runnable;
    }
}
