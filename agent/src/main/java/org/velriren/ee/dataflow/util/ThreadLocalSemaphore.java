package org.velriren.ee.dataflow.util;

/**
 * Gives each thread its own {@link Status}, idle at first.
 */
public class ThreadLocalSemaphore extends ThreadLocal<Object> {

    @Override
    protected Object initialValue() {
        return new Status();
    }
}
