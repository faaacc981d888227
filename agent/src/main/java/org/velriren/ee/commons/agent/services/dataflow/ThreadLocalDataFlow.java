package org.velriren.ee.commons.agent.services.dataflow;

/**
 * A data flow owned by one thread (one request).
 */
public interface ThreadLocalDataFlow extends LocalDataFlow {
}
