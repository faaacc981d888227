/*
 * Hook that switches a component on when activate is called.
 */
package org.velriren.ee.dataflow.support;

public interface Activator {

    void activate();
}
