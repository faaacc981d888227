package org.velriren.ee.dataflow.util;

/**
 * Per-thread flag of an aspect: idle until the aspect starts a nested call it must not re-check.
 */
public class Status {

    public boolean idle = true;
}
