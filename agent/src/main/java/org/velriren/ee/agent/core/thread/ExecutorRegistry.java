/*
 * Creates scheduled thread pools whose threads come from NamedThreadFactory, and keeps every pool
 * in a static list so that shutdownAll can stop them together. shutdownAll handles the pools one
 * after another. It asks each pool to finish, waits up to 30 seconds, then forces it down and
 * waits 30 more seconds before logging a severe message.
 */
package org.velriren.ee.agent.core.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.velriren.ee.commons.app.Logger;

/**
 * It creates and remembers executors which it will be shutdown at the end
 * 
 */
public class ExecutorRegistry {

    /**
     * Pools are added but never removed, so calling shutdownAll a second time visits pools that
     * are already shut down.
     */
    private static List<ScheduledExecutorService> executors = new ArrayList<ScheduledExecutorService>();

    public static void shutdownAll() {
        for (ScheduledExecutorService executor : executors) {
            shutdownAndAwait(executor);
        }
    }

    private static void shutdownAndAwait(ScheduledExecutorService pool) {
        pool.shutdown();
        try {
            // One pool can hold up shutdownAll for up to 60 seconds before the next pool is
            // handled.
            if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(30, TimeUnit.SECONDS))
                    Logger.getLogger("ThreadService").log(Level.SEVERE, "ThreadService has not terminated sucessfully");
            }
        } catch (InterruptedException ie) {
            // If the wait is interrupted, the pool is forced down and the interrupt flag is set
            // again. With the flag set, awaitTermination throws at once for later pools, so they
            // also go straight to shutdownNow.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public static ScheduledExecutorService newPool(int corePoolSize, String threadGroupName) {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(corePoolSize, new NamedThreadFactory(threadGroupName));
        executors.add(executor);
        return executor;
    }

    public static ScheduledExecutorService newPool(int corePoolSize) {
        // This default prefix gives threads named thread-service-factory1, thread-service-factory2
        // and so on.
        return newPool(corePoolSize, "thread-service-factory");
    }

}
