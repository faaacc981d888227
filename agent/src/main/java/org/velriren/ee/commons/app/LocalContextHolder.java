package org.velriren.ee.commons.app;

/**
 * Handle {@link Context} retrieval and allocation.
 */
interface LocalContextHolder {

    /**
     * Return the current context for internal use.
     */
    Context internalGet();

    /**
     * Return the current context.
     */
    Context get();

    /**
     * Wrap a {@code Transaction} for the current context.
     */
    Transaction wrap(Transaction t);
}
