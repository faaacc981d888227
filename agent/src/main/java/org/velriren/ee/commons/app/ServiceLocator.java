package org.velriren.ee.commons.app;

/**
 * Lookup side only; ServiceRegistry adds registration and removal on top of it.
 */
public interface ServiceLocator {

    /**
     * Get a service instance by class
     */
    <T> T getService(Class<T> type);

}
