/*
 * Extends HttpExchange with the request method, response code and message, disconnecting, redirect
 * following and the response content length.
 */
package org.velriren.ee.agent.core.health.check;

import java.io.IOException;
import java.net.ProtocolException;

public interface HttpConnection extends HttpExchange {

	void setRequestMethod2(String method) throws ProtocolException;

	int getResponseCode2() throws IOException;

	String getResponseMessage2() throws IOException;

	void disconnect2();

	void setFollowRedirects(boolean string);

	long getContentLength();
	
}
