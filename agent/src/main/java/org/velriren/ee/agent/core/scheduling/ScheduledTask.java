package org.velriren.ee.agent.core.scheduling;

/**
 * A job for the TaskScheduler: what to run and when. A period of zero or less marks the task as
 * disabled.
 */
public interface ScheduledTask {

    SchedulingData getSchedulingData();

    Runnable getRunnable();
}
