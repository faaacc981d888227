/*
 * Holds one process-wide ServiceRegistryImpl, created when the class initializes, and exposes it
 * directly or through a lookup by service class.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.app.internal.ServiceRegistryImpl;

public final class ServiceRegistryFactory {

    private static final ServiceRegistry registry = new ServiceRegistryImpl();

    private ServiceRegistryFactory() {

    }

    public static final ServiceRegistry get() {
        return registry;
    }

    public static final <T> T get(Class<T> type) {
        return registry.getService(type);
    }

}
