package org.velriren.ee.commons.app;

import java.util.List;

import org.velriren.ee.commons.analyzers.http.HttpInfo;

/**
 * A threat that keeps the HTTP request details it is given.
 */
public interface HttpDetailsHolder {

	void setHttpDetails(List<HttpInfo> httpDetails);
}
