/*
 * Stores services in an insertion-ordered map keyed by fully qualified class name, so a lookup by
 * Class and a lookup by name string reach the same entry. A default AppNameResolver is registered
 * at construction, and unregisterAll keeps whichever resolver is current at that moment.
 */
package org.velriren.ee.commons.app.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.appname.AppNameResolverImpl;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.function.Predicate;

public class ServiceRegistryImpl implements ServiceRegistry {

    /**
     * Keys come from Class.getName(); registering twice under one type replaces the earlier
     * instance.
     */
    Map<String, Object> services = new LinkedHashMap<String, Object>();

    public ServiceRegistryImpl() {
        registerService(AppNameResolver.class, new AppNameResolverImpl());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type.getName());
    }

    @Override
    public Object getService(String type) {
        return services.get(type);
    }

    public void registerService(String name, Object service) {
        services.put(name, service);
    }

    @Override
    public <T> T registerService(Class<T> type, T service) {
        registerService(type.getName(), service);
        return service;
    }

    @Override
    public Collection<Object> getServices() {
        // values() and keySet() are live views of the map, so later registrations and removals
        // show through them.
        return services.values();
    }

    @Override
    public Collection<String> getServiceNames() {
        return services.keySet();
    }

    @Override
    public <T> T registerAdaptedService(Class<T> type, Object target) {
        return registerService(type, DynamicObjectAdapterFactory.adapt(type, target));
    }

    @Override
    public void unregisterService(Class<?> type) {
        services.remove(type.getName());
    }

    @Override
    public <T> Collection<T> filter(Predicate<Object> predicate) {
        List<T> matchedServices = new ArrayList<T>();
        for (Object service : services.values()) {
            if (predicate.test(service)) {
                // The cast to T is unchecked, so the predicate alone decides which objects are
                // returned.
                matchedServices.add((T) service);
            }
        }
        return matchedServices;
    }

    @Override
    public void unregisterAll() {
        // The resolver is read before clear() so it can be put back afterwards; if none was
        // registered, the registry ends up empty.
        AppNameResolver currentAppNameResolverFactory = getService(AppNameResolver.class);
        services.clear();
        if (currentAppNameResolverFactory != null) {
            registerService(AppNameResolver.class, currentAppNameResolverFactory);
        }
    }

}
