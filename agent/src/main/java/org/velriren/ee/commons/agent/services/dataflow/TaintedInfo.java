package org.velriren.ee.commons.agent.services.dataflow;

import java.util.List;

/**
 * A value with its tainted ranges and the request parameter it came from.
 */
public interface TaintedInfo<T> {

    T getValue();

    String getValueAsString();

    List<Range> getRanges();

    String getParameterName();

    String getParameterValue();
}
