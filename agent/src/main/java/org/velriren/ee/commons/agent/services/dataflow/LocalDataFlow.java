package org.velriren.ee.commons.agent.services.dataflow;

import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * The data flow seen by the current thread: its tainted objects and the view being rendered.
 */
public interface LocalDataFlow extends DataflowProxy {

    TaintedObjects getTaintedObjects();

    String getViewName();

    void setViewName(String name);

    int getViewLine();

    void setViewLine(int line);
}
