package org.velriren.ee.agent.core.scheduling;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.app.services.AnalyzersConfigFacade;
import org.velriren.ee.commons.app.services.ConsoleFacade;
import org.velriren.ee.commons.app.services.HdivConfigFacade;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Calls a facade's report() every period seconds. The period is the task's own property when it is
 * set, else hdiv.default.task.time.period when that is set, else the task property's default. A
 * period of zero or less (or an unreadable one) disables the task. The first run comes one period
 * after the start.
 */
public class ReportingTask implements ScheduledTask {

    private static final Logger LOG = Logger.getLogger(ReportingTask.class.getSimpleName());

    private final String facadeName;

    private final SchedulingData schedulingData;

    private final Runnable runnable;

    public ReportingTask(final ConsoleFacade facade, ConfigProperty period) {
        this(facade, period, new Runnable() {

            @Override
            public void run() {
                facade.report();
            }

        });
    }

    public ReportingTask(final HdivConfigFacade facade, ConfigProperty period) {
        this(facade, period, new Runnable() {

            @Override
            public void run() {
                facade.report();
            }

        });
    }

    public ReportingTask(final AnalyzersConfigFacade facade, ConfigProperty period) {
        this(facade, period, new Runnable() {

            @Override
            public void run() {
                facade.report();
            }

        });
    }

    private ReportingTask(Object facade, ConfigProperty period, final Runnable report) {
        if (facade == null) {
            throw new IllegalArgumentException("No facade to report for " + period.getPropertyName());
        }
        String simpleName = facade.getClass().getSimpleName();
        this.facadeName = simpleName.length() > 0 ? simpleName : facade.getClass().getName();
        long seconds = readPeriod(period);
        this.schedulingData = new SchedulingData(seconds, seconds, TimeUnit.SECONDS);
        this.runnable = new Runnable() {

            @Override
            public void run() {
                report.run();
            }

            @Override
            public String toString() {
                return facadeName + ".report()";
            }

        };
    }

    private static long readPeriod(ConfigProperty period) {
        ConfigProperty used = period;
        if (!period.isConfigured() && ConfigProperty.DEFAULT_TASK_TIME_PERIOD.isConfigured()) {
            used = ConfigProperty.DEFAULT_TASK_TIME_PERIOD;
        }
        try {
            return Long.parseLong(used.getValue().trim());
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Invalid value of " + used.getPropertyName() + ": " + used.getValue());
            return 0;
        }
    }

    @Override
    public SchedulingData getSchedulingData() {
        return schedulingData;
    }

    @Override
    public Runnable getRunnable() {
        return runnable;
    }

    @Override
    public String toString() {
        return "ReportingTask[" + facadeName + ", " + schedulingData + "]";
    }
}
