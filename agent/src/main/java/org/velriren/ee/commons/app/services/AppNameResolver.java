package org.velriren.ee.commons.app.services;

/**
 * Finds the name of a web application from its context path and its files.
 */
public interface AppNameResolver {

	@Deprecated
	String resolveName(String contextPath);

	AppResolvedInfo resolveApp(String contextPath, String resourcePath);
}
