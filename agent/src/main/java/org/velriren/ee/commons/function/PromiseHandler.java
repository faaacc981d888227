/*
 * A runnable Promise that its producer settles through resolve or reject.
 */
package org.velriren.ee.commons.function;

public interface PromiseHandler<E> extends Runnable, Promise<E> {

    void resolve(E result);

    void reject(Throwable throwable);

}
