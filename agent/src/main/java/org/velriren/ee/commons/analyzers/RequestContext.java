package org.velriren.ee.commons.analyzers;

/**
 * Values the analyzers keep for the length of one request.
 */
public interface RequestContext {

	<T> T getContext(String name);

	<T> T removeContext(String name);

	void setContext(String name, Object value);
}
