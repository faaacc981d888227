/*
 * Per-thread state for one request: application, request, response, caller info, filter flag,
 * devtool data, blocking exception and a cache. ContextHolder and the transactions write these
 * package-visible fields directly.
 */
package org.velriren.ee.commons.app;

import java.util.IdentityHashMap;
import java.util.Map;

import org.velriren.ee.commons.agent.services.dataflow.CallerInfo;
import org.velriren.ee.commons.analyzers.AttackBlocked;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.model.DevtoolData;

/**
 * Implementation of the thread context
 */
public class Context {

    protected Application application;

    protected HttpRequest request;
    protected HttpResponse response;

    protected CallerInfo callerInfo;
    protected Boolean filterExecuted;
    protected DevtoolData devtoolData;

    /**
     * Stays null until the first put. Keys match by identity, so two equal but distinct key
     * objects are stored as separate entries.
     */
    protected Map<Object, Object> cacheData;

    protected AttackBlocked blockingException;

    public Application getApplication() {
        return application;
    }

    public HttpRequest getRequest() {
        return request;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCacheData(Object key) {
        // Returns null without allocating the map when nothing was stored. The cast is unchecked,
        // so a wrong T fails only where the caller uses the value.
        return cacheData != null ? (T) cacheData.get(key) : null;
    }

    public void putCacheData(Object key, Object value) {
        if (cacheData == null) {
            cacheData = new IdentityHashMap<>();
        }
        cacheData.put(key, value);
    }

    /**
     * Changing the application always drops the caller info. Returning this lets clearContext
     * chain the request reset onto the same call.
     */
    Context withApplication(Application app) {
        this.callerInfo = null;
        this.application = app;
        return this;
    }
}
