/*
 * Collects ScheduledTasks, and on a START event creates one registry pool. Each task with a
 * positive period is run there at a fixed rate, wrapped in VerboseRunnable; a task whose period is
 * zero or less is only printed as disabled. Start also installs a JVM shutdown hook that
 * dispatches STOP, and a STOP event shuts down every pool in ExecutorRegistry. Tasks added after
 * START are never scheduled, only submitted one-off.
 */
package org.velriren.ee.agent.core.thread;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.velriren.ee.agent.core.scheduling.ScheduledTask;
import org.velriren.ee.agent.core.scheduling.SchedulingData;
import org.velriren.ee.agent.core.scheduling.VerboseRunnable;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventAware;
import org.velriren.ee.commons.agent.services.EventDispatcher;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

public class TaskScheduler implements EventAware {

    private static final int DEFAULT_POOL_SIZE = 1;

    private final int poolSize;

    /**
     * Being a HashSet, a task that equals one already added is scheduled only once.
     */
    private final Set<ScheduledTask> tasks = new HashSet<ScheduledTask>();

    /**
     * Stays null until start, and doubles as the flag that start has run.
     */
    private volatile ScheduledExecutorService executor;

    public TaskScheduler() {
        this(DEFAULT_POOL_SIZE);
    }

    public TaskScheduler(int poolSize) {
        this.poolSize = poolSize;
    }

    public void addTask(ScheduledTask task) {
        tasks.add(task);
    }

    void start() {

        // A second START event therefore fails, so the pool and the shutdown hook are created once
        // per scheduler.
        if (executor != null) {
            throw new IllegalStateException("ThreadService has already been started");
        }

        executor = ExecutorRegistry.newPool(poolSize);

        addShutdownHook(executor);

        for (ScheduledTask task : tasks) {
            SchedulingData schedulingData = task.getSchedulingData();

            if (schedulingData.getPeriod() > 0) {
                // it's scheduled
                executor.scheduleAtFixedRate(new VerboseRunnable(task.getRunnable()), schedulingData.getInitialDelay(),
                    schedulingData.getPeriod(), schedulingData.getTimeUnit());
            } else {
                // disabled task
                System.out.println(task.getClass().getSimpleName() + " is disabled");
            }
        }
    }

    /**
     * Runs the task once, and drops it silently if START has not happened yet.
     */
    public void submit(ScheduledTask task) {
        if (executor != null) {
            executor.submit(task.getRunnable());
        }
    }

    private void stop() {
        // Shuts down every pool in the registry, including pools this scheduler did not create.
        ExecutorRegistry.shutdownAll();
    }

    // Dispatches a STOP event when the JVM shuts down
    private static void addShutdownHook(ExecutorService service) {
        ThreadFactory factory = Executors.defaultThreadFactory();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EventDispatcher eventDispatcher = ServiceRegistryFactory.get(EventDispatcher.class);

                if (eventDispatcher != null) {
                    eventDispatcher.dispatch(Event.EventType.STOP);
                }

            }

        };

        // The hook thread comes from the default factory, so it is a non-daemon thread.
        Runtime.getRuntime().addShutdownHook(factory.newThread(runnable));
    }

    @Override
    public void onEvent(Event event) {

        // Event types other than START and STOP are ignored.
        switch (event.getType()) {
            case START:
                this.start();
                break;
            case STOP:
                this.stop();
                break;
        default:
            break;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ScheduledTask scheduledTask : tasks) {
            sb.append(scheduledTask.getClass()).append(" Scheduling:").append(scheduledTask.getSchedulingData()).append('\n');
        }
        return sb.toString();
    }

}
