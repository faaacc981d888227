package org.velriren.ee.agent.core.scheduling;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.config.main.MainConfig;

/**
 * Re-checks the licence periodically through MainConfig.checkLicense, which also refreshes the
 * flag behind MainConfig.fastLicenseCheck (analysis runs only while it holds). The period is the
 * loaded licence's check period (ten minutes while none is loaded, or when the licence gives none
 * above zero); it is read when the task is created.
 */
public class LicenseCheckTask implements ScheduledTask {

    private static final Logger LOG = Logger.getLogger(LicenseCheckTask.class.getSimpleName());

    /** Used until a loaded licence gives its own check period (milliseconds). */
    private static final long DEFAULT_CHECK_PERIOD = 10 * 60 * 1000L;

    private final SchedulingData schedulingData;

    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // checkLicense prints the expiry message itself when the licence is no longer valid.
            boolean valid = MainConfig.checkLicense();
            if (!valid) {
                LOG.log(Level.WARNING, "License check failed: analysis stays disabled until a valid license is found");
            }
        }

        @Override
        public String toString() {
            return "LicenseCheck";
        }

    };

    public LicenseCheckTask() {
        long period = MainConfig.getLicenseCheckPeriod(DEFAULT_CHECK_PERIOD);
        if (period <= 0) {
            // A period of zero or less would disable the re-check, so the default applies instead.
            period = DEFAULT_CHECK_PERIOD;
        }
        this.schedulingData = new SchedulingData(period, period, TimeUnit.MILLISECONDS);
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
        return "LicenseCheckTask[" + schedulingData + "]";
    }
}
