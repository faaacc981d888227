/*
 * Watches threads that run a monitored operation and reports a denial-of-service finding when one
 * runs too long, reads too many objects or makes too many hash calls. A thread calls start to
 * register a context holding its request state and limit listeners, then hash or readObject as
 * work happens, and stop when done. A single scheduler thread sends a time tick to every
 * registered context each second. When a listener flags an event, dispatch unregisters the context
 * and reports from the monitored thread's stack; if reporting throws on another thread, the
 * monitored thread is stopped by reflection with that throwable.
 */
package org.velriren.ee.agent.core.management;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.dataflow.VulnerabilityAnalyzer;
import org.velriren.ee.agent.core.analyzers.stack.StackStrategyFactory;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.agent.core.thread.ExecutorRegistry;
import org.velriren.ee.commons.agent.services.LongExecDOSDetector;
import org.velriren.ee.commons.agent.services.longexec.AbstractEventListener;
import org.velriren.ee.commons.agent.services.longexec.Event;
import org.velriren.ee.commons.agent.services.longexec.EventListener;
import org.velriren.ee.commons.agent.services.longexec.HashCodeEvent;
import org.velriren.ee.commons.agent.services.longexec.ReadObjectEvent;
import org.velriren.ee.commons.agent.services.longexec.TimeTickEvent;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.bytecode.UntrustedDeserializationProperty;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.function.AutoCloseable;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class LongExecDOSGuard implements Runnable, LongExecDOSDetector {

    private static final String THREAD_NAME = "long-exec-dos-detector";

    private static final Logger LOG = LoggerFactory.getLogger(LongExecDOSDetector.class);

    /**
     * Shared by the scheduler thread, which iterates it, and by monitored threads, which add and
     * remove; the copy-on-write list lets run iterate a snapshot while entries are removed
     * mid-loop.
     */
    private final List<DetectionContext> detections = new CopyOnWriteArrayList<DetectionContext>();

    /**
     * Lets hash, readObject and stop find the calling thread's context without searching the
     * shared list.
     */
    private final ThreadLocal<DetectionContext> currentDetection = new ThreadLocal<DetectionContext>();

    /**
     * Set by findThreadMethod to the first Thread stop variant found; stays null if none is found.
     */
    private Method threadStopMethod;

    private final ScheduledExecutorService scheduler;

    public LongExecDOSGuard() {
        initStopMethod();
        scheduler = ExecutorRegistry.newPool(1, THREAD_NAME);
        // Ticks start at once and repeat every second, so a time limit counts seconds since the
        // context was registered, offset by up to one tick.
        scheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.SECONDS);
    }

    public void start(VulnerabilityType type) {
        Application application = ContextHolder.getApplication();
        // Without a current application nothing is registered, so later hash and readObject calls
        // on this thread find no context and do nothing.
        if (application != null) {
            Thread thread = Thread.currentThread();
            DetectionContext dc = new DetectionContext(thread, type, createListeners());

            detections.add(dc);
            currentDetection.set(dc);
        }
    }

    public void stop() {
        DetectionContext dc = currentDetection.get();

        // Cleared first so later hash or readObject calls on this thread find no context; removing
        // null, when start registered nothing, leaves the list unchanged.
        currentDetection.remove();

        detections.remove(dc);
    }

    private void release(DetectionContext dc) {
        // stop acts on the calling thread's context, which is dc only when the monitored thread
        // itself triggered the report; the explicit remove covers the tick case, where the
        // scheduler thread calls this.
        stop();
        detections.remove(dc);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void run() {
        for (DetectionContext dc : detections) {
            // findListener returns null when the time limit is not positive, since no tick
            // listener was created then.
            EventListener<TimeTickEvent> listener = dc.findListener(Event.EventType.TIME_TICK);
            if (listener != null) {
                dispatch(new TimeTickEvent(), listener, dc);
            }
        }
    }

    public void hash() {
        DetectionContext dc = currentDetection.get();
        // Only the registered thread reaches its own context here, so the hash and read-object
        // listeners are each updated by that one thread.
        if (dc != null) {
            EventListener<HashCodeEvent> listener = dc.findListener(Event.EventType.HASH_CODE);

            if (listener != null) {
                dispatch(new HashCodeEvent(), listener, dc);
            }
        }
    }

    public void readObject() {
        DetectionContext dc = currentDetection.get();
        if (dc != null) {
            EventListener<ReadObjectEvent> listener = dc.findListener(Event.EventType.READ_OBJECT);

            if (listener != null) {
                dispatch(new ReadObjectEvent(), listener, dc);
            }
        }
    }

    private void initStopMethod() {
        try {
            NoSuchMethodException exception;
            // Tries stop0(Object), then stopImpl(Throwable), then stop(Throwable); a failed lookup
            // leaves the field untouched, so the first name found wins, and only when all three
            // fail is the last exception thrown and logged.
            if ((exception = findThreadMethod("stop0", Object.class)) != null) {
                if ((exception = findThreadMethod("stopImpl", Throwable.class)) != null) {
                    if ((exception = findThreadMethod("stop", Throwable.class)) != null) {
                        throw exception;
                    }
                }
            }

            // Lets the reflective call succeed even when the method found is not public.
            threadStopMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            LOG.error("error getting method", e);
        } catch (SecurityException e) {
            LOG.error("error getting method", e);
        }
    }

    /**
     * Returns the exception instead of throwing it, so initStopMethod can chain the three lookups
     * in nested ifs.
     */
    private NoSuchMethodException findThreadMethod(String methodName, Class<?> parameterType) {
        try {
            threadStopMethod = Thread.class.getDeclaredMethod(methodName, parameterType);
            return null;
        } catch (NoSuchMethodException e) {
            return e;
        }
    }

    private void invokeStop(Thread thread, Throwable throwable) {
        try {
            // Any failure here, including a null method when no lookup succeeded, is printed and
            // swallowed, so the monitored thread keeps running.
            threadStopMethod.invoke(thread, throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the listener and then, in finally so it happens even if the listener throws, reports
     * when the event was flagged. Example: with a read-object limit of 3, the fourth readObject
     * call sets the flag, the context is released, and the report runs on the monitored thread
     * itself.
     */
    @SuppressWarnings("rawtypes")
    private <E extends Event> void dispatch(E event, EventListener<E> listener, DetectionContext dc) {
        try {
            listener.onEvent(event);
        } finally {
            if (event.isReportVulnerability()) {
                // Released first so later ticks and calls no longer reach this context.
                release(dc);
                // False for time ticks, which come from the scheduler thread, and true for hash
                // and read-object events, which come from the monitored thread.
                boolean sameThread = Thread.currentThread().equals(dc.thread);

                VulnerabilityAnalyzer analyzer = (VulnerabilityAnalyzer) ServiceRegistryFactory
                        .get(Analyzers.class).getAnalyzer(dc.type);

                // The stack is taken from the monitored thread, not the current one, so the entry
                // point is located even when reporting runs on the scheduler thread; the type's
                // class filter is passed to the strategy.
                StackFrame entryPoint = StackStrategyFactory.getStrategy().locateFrom(dc.thread.getStackTrace(),
                        StackTraceStrategy.create(dc.type.getClassFilter()));

                try {
                    // Reopens the application and request captured at start, so the report belongs
                    // to the monitored request even when sent from the scheduler thread.
                    try (AutoCloseable close = dc.openTransaction()) {
                        analyzer.getReporter().report(
                                "DoS of type: " + dc.type.getDisplayName(), entryPoint);
                    }
                } catch (Throwable r) {
                    // On the monitored thread the throwable propagates to its caller; from the
                    // scheduler it is handed to the monitored thread through the reflective stop,
                    // so the scheduler keeps running.
                    if (sameThread) {
                        throw r;
                    } else {
                        invokeStop(dc.thread, r);
                    }
                }
            }
        }
    }

    /**
     * A limit of zero or less disables that check, so a context may hold no listeners and then
     * only sits in the list until stopped.
     */
    private List<EventListener> createListeners() {
        List<EventListener> listeners = new ArrayList<EventListener>();

        // Example: a max time of 5 flags on the sixth tick, between five and six seconds after
        // start.
        int maxTickCount = getMaxTime();
        if (maxTickCount > 0) {
            listeners.add(new TimeTickLimitListener(maxTickCount));
        }

        int maxObjectCount = getMaxObjects();
        if (maxObjectCount > 0) {
            listeners.add(new ReadObjectLimitListener(maxObjectCount));
        }

        int maxHashCallsCount = getMaxHashCalls();
        if (maxHashCallsCount > 0) {
            listeners.add(new HashCodeLimitListener(maxHashCallsCount));
        }

        return listeners;
    }

    private AttackAnalyzer getDeserializationSettings() {
        VulnerabilityAnalyzer analyzer = (VulnerabilityAnalyzer) ServiceRegistryFactory.get(
                Analyzers.class).getAnalyzer(VulnerabilityType.UNTRUSTED_DESERIALIZATION);
        return analyzer != null ? analyzer.getState() : null;
    }

    private int getMaxTime() {
        return this.<Integer> getSetting(UntrustedDeserializationProperty.MAX_TIME);
    }

    private int getMaxObjects() {
        return this.<Integer> getSetting(UntrustedDeserializationProperty.MAX_OBJECTS);
    }

    private int getMaxHashCalls() {
        return this.<Integer> getSetting(UntrustedDeserializationProperty.MAX_HASH_CALLS);
    }

    @SuppressWarnings("unchecked")
    private <E> E getSetting(UntrustedDeserializationProperty property) {
        Application application = ContextHolder.getApplication();
        AttackAnalyzer settings = getDeserializationSettings();
        if (settings == null || application == null) {
            return (E) property.defaultValue;
        }
        return (E) settings.getConfigValue(application.getName(), property.propertyName,
                property.defaultValue);
    }

    /**
     * Flags every read after the limit-th: with limit 2, reads 1 and 2 pass and the third is
     * flagged, as are all later ones.
     */
    private static class ReadObjectLimitListener extends AbstractEventListener {

        private final int limit;

        private int count;

        ReadObjectLimitListener(int limit) {
            super(Event.EventType.READ_OBJECT);
            this.limit = limit;
            this.count = 0;
        }

        public void checkReadObject(ReadObjectEvent event) {
            count++;
            if (count > limit) {
                event.setReportVulnerability(true);
            }
        }

        public void onEvent(Event event) {
            checkReadObject((ReadObjectEvent) event);
        }
    }

    /**
     * Counts scheduler ticks; only the scheduler thread updates count, since run is its sole
     * caller of dispatch for ticks.
     */
    private static class TimeTickLimitListener extends AbstractEventListener {

        private final int limit;

        private int count;

        TimeTickLimitListener(int limit) {
            super(Event.EventType.TIME_TICK);
            this.limit = limit;
            this.count = 0;
        }

        public void checkTimeTick(TimeTickEvent event) {
            count++;
            if (count > limit) {
                event.setReportVulnerability(true);
            }
        }

        public void onEvent(Event event) {
            checkTimeTick((TimeTickEvent) event);
        }
    }

    /**
     * Same counting as the read-object listener, applied to hash calls from the monitored thread.
     */
    private static class HashCodeLimitListener extends AbstractEventListener {

        private final int limit;

        private int count;

        HashCodeLimitListener(int limit) {
            super(Event.EventType.HASH_CODE);
            this.limit = limit;
            this.count = 0;
        }

        public void checkHashCode(HashCodeEvent event) {
            count++;
            if (count > limit) {
                event.setReportVulnerability(true);
            }
        }

        public void onEvent(Event event) {
            checkHashCode((HashCodeEvent) event);
        }
    }

    /**
     * Snapshot of the monitored thread's request state, taken on that thread in start, so code on
     * the scheduler thread can report against it.
     */
    private static class DetectionContext {

        private final Thread thread;

        private final VulnerabilityType type;

        private final HttpRequest request;

        private final HttpResponse response;

        private final Application application;

        private final DevtoolData devtoolData;

        private final List<EventListener> listeners;

        DetectionContext(Thread thread, VulnerabilityType type, List<EventListener> listeners) {
            this.thread = thread;
            this.type = type;
            this.listeners = listeners;
            this.request = ContextHolder.getHttpRequest();
            this.response = ContextHolder.getHttpResponse();
            this.application = ContextHolder.getApplication();
            this.devtoolData = ContextHolder.getDevtoolData();
        }

        AutoCloseable openTransaction() {
            return ContextHolder.transaction(application, request);
        }

        <E extends Event> EventListener<E> findListener(Event.EventType eventType) {
            // Returns the first listener whose applies accepts the type; createListeners adds at
            // most one listener per type.
            for (EventListener listener : listeners) {
                if (listener.applies(eventType)) {
                    return listener;
                }
            }
            return null;
        }
    }
}
