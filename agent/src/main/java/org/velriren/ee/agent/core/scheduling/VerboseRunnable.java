package org.velriren.ee.agent.core.scheduling;

import java.util.logging.Level;

import org.velriren.ee.commons.app.Logger;

/**
 * Wraps a scheduled runnable: anything it throws is logged and swallowed, because an exception
 * escaping a fixed-rate task would cancel all its later runs.
 */
public class VerboseRunnable implements Runnable {

    private static final Logger LOG = Logger.getLogger("TaskScheduler");

    private final Runnable runnable;

    public VerboseRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            // Errors are swallowed too: an Error would end the periodic runs just like an exception.
            LOG.log(Level.SEVERE, "Error running scheduled task " + runnable, t);
        }
    }

    @Override
    public String toString() {
        return "VerboseRunnable[" + runnable + "]";
    }
}
