/*
 * Builds Promise objects of two kinds. Settled promises (resolved or rejected) run their handlers
 * synchronously inside then(). AsyncPromise is settled later through resolve or reject. The
 * promisify methods adapt runnables, suppliers and consumers, turning any thrown Throwable into a
 * rejected promise. AsyncPromise chains by creating a child in then(); once the parent settles,
 * propagate() runs the handlers on the settled result and forwards their outcome into the child.
 */
package org.velriren.ee.commons.function;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

public abstract class Promises {

    /**
     * Records exceptions thrown by finally handlers, which are logged and do not change the
     * returned promise.
     */
    final static Logger LOG = LoggerFactory.getLogger("Promises");

    /**
     * Shared instance for every null result; because the stored value is null, the unchecked cast
     * in resolved() works for any element type.
     */
    final static Promise<?> EMPTY_RESOLVED = new ResolvedPromise<Object>(null);

    private Promises() {
    }

    public static <E> PromiseHandler<E> newPromise(Runnable runnable) {
        return new AsyncPromise<E>(runnable);
    }

    public static <E> Promise<E> resolved() {
        return (Promise<E>) EMPTY_RESOLVED;
    }

    public static <E> Promise<E> resolved(E result) {
        return result == null ? Promises.<E>resolved() : new ResolvedPromise<E>(result);
    }

    public static <E> Promise<E> rejected(Throwable result) {
        return new RejectedPromise<E>(result);
    }

    public static Promise<Void> promisify(final Runnable runnable) {
        return promisify(new Supplier<Void>() {
            @Override
            public Void get() {
                runnable.run();
                return null;
            }
        });
    }

    /**
     * Catches Throwable, Errors included, so a failing supplier yields a rejected promise instead
     * of throwing to the caller.
     */
    public static <E> Promise<E> promisify(Supplier<E> supplier) {
        try {
            return resolved(supplier.get());
        } catch (Throwable throwable) {
            return rejected(throwable);
        }
    }

    /**
     * With no explicit result, a consumer that succeeds yields the shared empty resolved promise.
     */
    public static <E, T> Function<E, Promise<T>> promisify(final Consumer<E> consumer) {
        return promisify(consumer, (T) null);
    }

    public static <E, T> Function<E, Promise<T>> promisify(final Consumer<E> consumer, T result) {
        return new PromisifiedConsumer<E, T>(consumer, result);
    }

    private static class PromisifiedConsumer<E, T> implements Function<E, Promise<T>> {
        private final Consumer<E> consumer;
        private final T result;

        PromisifiedConsumer(Consumer<E> consumer, T result) {
            this.consumer = consumer;
            this.result = result;
        }

        /**
         * Runs the consumer and, if it returns normally, ignores its input and resolves with the
         * fixed result given at construction.
         */
        @Override
        public Promise<T> apply(E e) {
            try {
                consumer.accept(e);
                return resolved(result);
            } catch (Throwable throwable) {
                return rejected(throwable);
            }
        }
    }

    private static class RejectedPromise<E> extends Promise.BasePromise<E> {

        private final Throwable reason;

        RejectedPromise(Throwable reason) {
            this.reason = reason;
        }

        @Override
        public <T> Promise<T> then(Function<E, Promise<T>> resolve, Function<Throwable, Promise<T>> error, Runnable finallyFunc) {
            try {
                if (error == null) {
                    return rejected(reason);
                }
                try {
                    return error.apply(reason);
                } catch (Throwable throwable) {
                    return rejected(throwable);
                }
            } finally {
                if (finallyFunc != null) {
                    try {
                        finallyFunc.run();
                    } catch (Exception e) {
                        LOG.warn("Error in finally block of resolved promise", e);
                    }
                }
            }
        }
    }

    private static class ResolvedPromise<E> extends Promise.BasePromise<E> {

        private final E result;

        ResolvedPromise(E result) {
            this.result = result;
        }

        @Override
        public <T> Promise<T> then(Function<E, Promise<T>> resolve, Function<Throwable, Promise<T>> error, Runnable finallyFunc) {
            try {
                if (resolve == null) {
                    // With no success handler the value passes through unchanged, and a null value
                    // maps to the shared empty instance.
                    return (Promise<T>) Promises.<E>resolved(result);
                }
                try {
                    return resolve.apply(result);
                } catch (Throwable throwable) {
                    return rejected(throwable);
                }
            } finally {
                if (finallyFunc != null) {
                    try {
                        finallyFunc.run();
                    } catch (Exception e) {
                        LOG.warn("Error in finally block of resolved promise", e);
                    }
                }
            }
        }
    }

    static class AsyncPromise<E> extends Promise.BasePromise<E> implements PromiseHandler<E> {

        private final Runnable task;

        /**
         * Created by each then() call; it receives the outcome of the handlers. A later then()
         * replaces both the child and the handlers.
         */
        AsyncPromise child;

        private Function successHandler;

        private Function errorHandler;

        private Runnable finallyHandler;

        /**
         * Null while pending; set by resolve or reject.
         */
        private Promise<?> result;

        public AsyncPromise(Runnable task) {
            this.task = task;
        }

        /**
         * A task that throws rejects this promise. A task that returns normally leaves it pending
         * until resolve or reject is called.
         */
        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable t) {
                reject(t);
            }
        }

        @Override
        public void resolve(E result) {
            // Each call replaces the result and propagates again, so the handlers run once per
            // settlement call.
            this.result = new ResolvedPromise<E>(result);
            propagate();
        }

        @Override
        public void reject(Throwable throwable) {
            this.result = new RejectedPromise<E>(throwable);
            propagate();
        }

        @Override
        public <T2> Promise<T2> then(Function<E, Promise<T2>> resolve, Function<Throwable, Promise<T2>> reject, Runnable finallyFunc) {
            // The child uses this promise as its task, so running the child runs this promise's
            // task.
            this.child = new AsyncPromise(this);
            this.successHandler = resolve;
            this.errorHandler = reject;
            this.finallyHandler = finallyFunc;
            // If the promise is already settled, the handlers run now on the caller's thread;
            // otherwise they run on whichever thread later calls resolve or reject.
            if (this.result != null) {
                propagate();
            }
            return this.child;
        }

        /**
         * Reads the handlers when called: at settlement, or when then() is attached after this
         * promise has already settled.
         */
        private void propagate() {
            if (this.child != null) {
                // Example: the parent resolves with 5 and the success handler returns resolved(6),
                // so the child resolves with 6. If the handler throws, ResolvedPromise returns a
                // rejected promise and the second function rejects the child with that throwable.
                // Both forwarders return resolved() so the inner chain ends there.
                this.result.then(successHandler, errorHandler, finallyHandler).then(new Function() {
                    @Override
                    public Object apply(Object object) {
                        AsyncPromise.this.child.resolve(object);
                        return Promises.resolved();
                    }
                }, new Function<Throwable, Promise<?>>() {
                    @Override
                    public Promise<?> apply(Throwable throwable) {
                        AsyncPromise.this.child.reject(throwable);
                        return Promises.resolved();
                    }
                }, null);
            } else { // Propagate side effects only
                // Reached when settlement comes before any then(); then() calls propagate() again
                // once handlers and a child exist.
                this.result.then(successHandler, errorHandler, finallyHandler);
            }
        }

    }

}
