/*
 * Maps each request to an application named by the first segment of its URI, creating the
 * application on first sight with the artifact and context path given to init and caching it by
 * name. getRequestUri strips that same segment, so both methods split the URI at the same slash.
 * init must run before get meets a new name, because resolvedInfo is read there.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.services.AppResolvedInfo;

public class SimpleMultipleAppUriToAppMapper extends BaseUriToAppMapper {

    private final Map<String, Application> applicationsByName = new HashMap();
    /**
     * Optional regex from a system property; an application name must match it entirely, or get
     * returns null.
     */
    private final Pattern filterPattern = System.getProperty("hdiv.multiple.filter.regex") != null
            ? Pattern.compile(System.getProperty("hdiv.multiple.filter.regex")) : null;
    private AppResolvedInfo resolvedInfo;
    private String resolvedKey;

    public SimpleMultipleAppUriToAppMapper(HdivFilter<?, ?> filter) {
        super(filter);
    }

    /**
     * Synchronized with destroyAll, so the map is not iterated while it is being filled.
     */
    @Override
    public synchronized Application get(HttpRequest request) {
        String uri = request.getUri();

        // "/shop/cart" gives index 5 and name "shop"; "/shop" has no second slash, so get returns
        // null.
        int firstBackSlash = uri.indexOf('/', 1);
        if (firstBackSlash == -1) {
            return null;
        }

        String appName = uri.substring(1, firstBackSlash);
        if (filterPattern != null && !filterPattern.matcher(appName).matches()) {
            return null;
        }

        Application app = applicationsByName.get(appName);
        if (app == null) {
            // Every new application receives the same artifact and context path from init.
            app = Applications.getApplication(appName);
            app.setArtifact(resolvedInfo.getArtifact());
            app.setContextPath(resolvedInfo.getContextPath());
            app.setFiltered(false);
            applicationsByName.put(appName, handleApplicationEvent(app, ApplicationAnalyzer.EventType.FOUND, resolvedKey));
        }

        return app;
    }

    @Override
    public synchronized void destroyAll() {
        // Sends DESTROY for each cached application; the map itself is left as it is.
        for (Application app : applicationsByName.values()) {
            handleApplicationEvent(app, ApplicationAnalyzer.EventType.DESTROY, null);
        }
    }

    @Override
    public void init(AppResolvedInfo resolvedInfo, String resolvedKey) {
        this.resolvedInfo = resolvedInfo;
        this.resolvedKey = resolvedKey;
    }

    @Override
    protected String getRequestUri(HttpRequest req) {
        String uri = req.getUri();

        // "/shop/cart" becomes "/cart", while "/shop" is returned unchanged.
        int firstBackSlash = uri.indexOf('/', 1);
        if (firstBackSlash != -1) {
            return uri.substring(firstBackSlash);
        } else {
            return uri;
        }
    }

}
