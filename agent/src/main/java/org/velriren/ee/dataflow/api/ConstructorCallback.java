/*
 * Callback that receives one sampled object of type T.
 */
package org.velriren.ee.dataflow.api;

public interface ConstructorCallback<T> {

    void sample(T o);
}
