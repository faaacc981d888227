package org.velriren.ee.commons.app;

import java.util.Collection;

import org.velriren.ee.commons.function.Predicate;

/**
 * Services are keyed by class name, which is why getService(String) takes a class name. Each type
 * name holds one service, and in ServiceRegistryImpl a later registration under the same type
 * replaces the earlier one.
 */
public interface ServiceRegistry extends ServiceLocator {

    /**
     * Register a service instance under the given type. It can be retrieved using {@link #getService(Class)} or {@link
     * #getService(String)}
     */
    public <T> T registerService(Class<T> type, T service);

    /**
     * Unregister a service by type
     */
    public void unregisterService(Class<?> type);

    /**
     * Unregister all services
     */
    public void unregisterAll();

    /**
     * Register a proxy of the given type that delegates to the target
     */
    public <T> T registerAdaptedService(Class<T> type, Object target);

    /**
     * Get all services
     */
    public Collection<Object> getServices();

    /**
     * Get a service by classname
     */
    public Object getService(String serviceName);

    /**
     * Returns all services matching the given filter
     */
    public <T> Collection<T> filter(Predicate<Object> predicate);

    /**
     * Get all service classes names
     */
    public Collection<String> getServiceNames();

}
