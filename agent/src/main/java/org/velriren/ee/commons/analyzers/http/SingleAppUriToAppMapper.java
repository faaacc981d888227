/*
 * Resolves one application in init and returns it for every request, reporting it to
 * handleApplicationEvent as FOUND. If the name is filtered, a freshly created application is
 * reported as FILTERED and the field stays unset. Filtering depends on the server type, trace
 * logging, Spring Boot presence and the SINGLE_APP setting. getRequestUri strips the request's
 * context path.
 */
package org.velriren.ee.commons.analyzers.http;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServerType;
import org.velriren.ee.commons.app.services.AppResolvedInfo;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Always returns the single application registered during initialization.
 */
public class SingleAppUriToAppMapper extends BaseUriToAppMapper {

    /**
     * Null until init registers a non-filtered application; get returns it as is.
     */
    Application application;

    public SingleAppUriToAppMapper(HdivFilter<?, ?> filter) {
        super(filter);
    }

    @Override
    public Application get(HttpRequest req) {
        return this.application;
    }

    @Override
    public void init(AppResolvedInfo resolvedInfo, String resolvedKey) {
        if (!isFilteredName(resolvedInfo.getName())) {
            Application app = Applications.getApplication(resolvedInfo.getName());
            app.setArtifact(resolvedInfo.getArtifact());
            app.setContextPath(resolvedInfo.getContextPath());
            app.setFiltered(false);
            this.application = handleApplicationEvent(app, ApplicationAnalyzer.EventType.FOUND, resolvedKey);
        } else {
            // The filtered application is created only for the event and is not stored.
            handleApplicationEvent(Applications.createApplication(resolvedInfo.getName()),
                    ApplicationAnalyzer.EventType.FILTERED, null);
        }

    }

    @Override
    public void destroyAll() {
        // Passes the field even when init left it null.
        this.handleApplicationEvent(this.application, ApplicationAnalyzer.EventType.DESTROY, null);
    }

    private boolean isFilteredName(String name) {
        ServerType st = Applications.getServerType();

        // Filtering applies only when the server type is known and trace logging is off; turning
        // trace on disables it.
        if (st != null && !logger.isTraceEnabled()) {
            if (st != ServerType.TOMCAT6 && st != ServerType.TOMCAT7 && st != ServerType.TOMCAT8) {
                if (st == ServerType.WEBLOGIC) {
                    return "console".equals(name) || "consolehelp".equals(name);
                } else {
                    return false;
                }
            } else {
                // On TOMCAT6, TOMCAT7 or TOMCAT8, "root" is filtered unless a Spring Boot class
                // loads or SINGLE_APP is enabled; WEBLOGIC filters "console" and "consolehelp";
                // other types filter nothing.
                return "root".equals(name) && !isSpringBootPresent() && !ConfigProperty.SINGLE_APP.isEnabled();
            }
        } else {
            return false;
        }
    }

    private boolean isSpringBootPresent() {
        try {
            // Presence is probed by loading the class; an exception means it is absent.
            Class.forName(LibraryPackages.SPRING.qualify(".boot.SpringApplication"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected String getRequestUri(HttpRequest req) {
        // "/shop/cart" with context path "/shop" gives "/cart"; an empty context path keeps the
        // whole URI.
        return req.getUri().substring(req.getContextPath().length());
    }

}
