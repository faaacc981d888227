package org.velriren.ee.dataflow.util;

import java.util.ArrayList;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * Helpers for aspects that stand in for application calls: exceptions they rethrow look as if the
 * original call had thrown them.
 */
public class DataFlowUtil {

    private static final Logger log = LoggerFactory.getLogger(DataFlowUtil.class);

    /**
     * Frames of classes under this prefix belong to the agent, not to the application.
     */
    private static final String AGENT_PREFIX = LibraryPackages.HDIV.getDotted();

    private DataFlowUtil() {
    }

    /**
     * Removes the agent's own frames from the exception's stack trace.
     *
     * @return the same exception, so callers can write {@code throw removeHdivTracesFromStack(e)}
     */
    public static <T extends Throwable> T removeHdivTracesFromStack(final T throwable) {
        final StackTraceElement[] stack = throwable.getStackTrace();
        final List<StackTraceElement> kept = new ArrayList<StackTraceElement>(stack.length);
        for (int i = 0; i < stack.length; i++) {
            if (!stack[i].getClassName().startsWith(AGENT_PREFIX)) {
                kept.add(stack[i]);
            }
        }
        if (kept.size() != stack.length) {
            throwable.setStackTrace(kept.toArray(new StackTraceElement[kept.size()]));
        }
        return throwable;
    }

    /**
     * Throws the NullPointerException that calling a method on a null receiver throws. Declared to
     * return a value so aspects can {@code return (T) throwNull()}.
     */
    public static Object throwNull() {
        throw removeHdivTracesFromStack(new NullPointerException());
    }

    /**
     * Returns the value unchanged; at trace level it logs the value with its taint.
     */
    public static String debugEscapedFunction(final String value) {
        if (log.isTraceEnabled()) {
            final TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
            log.trace("toString result: [" + value + "] taint: "
                    + (taintedObjects != null && value != null ? taintedObjects.get(value) : null));
        }
        return value;
    }
}
