package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Where a tainted value is kept beyond the request that produced it.
 */
public enum PersistentMark {
    SESSION
}
