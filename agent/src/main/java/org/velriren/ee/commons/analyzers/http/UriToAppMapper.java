package org.velriren.ee.commons.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.services.AppResolvedInfo;

/**
 * Finds the application a request belongs to.
 */
public interface UriToAppMapper {

	void init(AppResolvedInfo resolvedInfo, String resolvedKey);

	Application get(HttpRequest request);

	String getToolbarURI(HttpRequest request);

	void destroyAll();
}
