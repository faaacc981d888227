/*
 * Gives each thread its own Context, created on that thread's first get and returned by both get
 * and internalGet afterwards; wrap returns the transaction unchanged.
 */
package org.velriren.ee.commons.app;

class PureThreadLocalContextHolder implements LocalContextHolder {
    
    private static final ThreadLocal<Context> contextHolder = new ThreadLocal<Context>() {

        protected Context createContext() {
            return new Context();
        }

        @Override
        protected Context initialValue() {
            return createContext();
        }

    };

    public Context internalGet() {
        return contextHolder.get();
    }

    public Context get() {
        return contextHolder.get();
    }

    public Transaction wrap(Transaction t) {
        return t;
    }
}
