package org.velriren.ee.commons.app.services;

/**
 * Finds the name of a web application from its context path and its files.
 */
public interface AppNameResolver {

	AppResolvedInfo resolveApp(String contextPath, String resourcePath);
}
