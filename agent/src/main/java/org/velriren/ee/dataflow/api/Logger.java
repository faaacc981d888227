/*
 * Sink that records one tainted object.
 */
package org.velriren.ee.dataflow.api;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;

public interface Logger {

    void log(TaintedObject<?> object);
}
