package org.velriren.ee.commons.function;

/**
 * A chainable result that is either resolved with a value or rejected with a Throwable. Each
 * then() returns a new promise carrying the handler's outcome.
 */
public interface Promise<E> {

    /**
     * Runs one of the two given functions depending on promise state. Finally block always runs and its result ignored.
     * <p>
     * Chain rules:
     * <ol>
     * <li>If the success or error block throws an exception then a promise rejected with that exception is returned</li>
     * <li>If no resolved promise or error block matches then the exception or promise is propagated intact</li>
     * </ol>
     *
     * @param success        handler to run if the promise resolves correctly (can throw exception)
     * @param error          handler to run if the promise fails (can throw exception)
     * @param finallyHandler block to run always
     * @param <T>            promise type
     * @return promise with the result of whatever was running
     */
    <T> Promise<T> then(Function<E, Promise<T>> success, Function<Throwable, Promise<T>> error, Runnable finallyHandler);

    /**
     * Same as {@link #then(Function, Function, Runnable)} but only with a success chain callback
     */
    <T> Promise<T> success(Function<E, Promise<T>> promiseFactory);

    /**
     * Same as {@link #then(Function, Function, Runnable)} only with a error chain callback
     */
    <T> Promise<T> error(Function<Throwable, Promise<T>> promiseFactory);

    /**
     * Same as {@link #then(Function, Function, Runnable)} but with no chain callback
     */
    Promise<E> always(Runnable runnable);

    /**
     * Base abstract class, passing null for the success/error/finally blocks that are not defined
     */
    abstract class BasePromise<E> implements Promise<E> {
        /**
         * Passing null for a handler lets that outcome pass through untouched, as described for
         * then().
         */
        @Override
        public <T> Promise<T> success(Function<E, Promise<T>> promiseFactory) {
            return then(promiseFactory, null, null);
        }

        @Override
        public <T> Promise<T> error(Function<Throwable, Promise<T>> promiseFactory) {
            return then(null, promiseFactory, null);
        }

        @Override
        public Promise<E> always(Runnable finallyHandler) {
            return then(null, null, finallyHandler);
        }
    }
}
