package org.velriren.ee.agent.core.analyzers;

import org.velriren.ee.commons.function.Function;

/**
 * function returning its own input type, with a result value
 */
public interface ResultFunction<T> extends Function<T, T> {
    /**
     * @return value
     */
    public Object value();

}
