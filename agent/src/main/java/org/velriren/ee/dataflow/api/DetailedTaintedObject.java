package org.velriren.ee.dataflow.api;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;

/**
 * Represents tracking object with methods for visualizing trace details
 * for end user
 *
 * @param <T>
 */
public interface DetailedTaintedObject<T> extends TaintedObject<T> {

    /**
     * @return the parent tainted object
     */
    TaintedObject<?> getParent();

    /**
     * @return the stack of objects creation
     */
    StackTraceElement[] getStack();

    /**
     * @return direct string copy representation of value object to be used in string search
     */
    String getValueCopyAsString();

    /**
     * @return a copy of the ranges
     */
    List<Range> getRangesCopy();

}
