/*
 * Declares the operations used on one HTTP request and its response: setting and reading headers,
 * body streams, connect and read timeouts in milliseconds, input and output flags, connecting, and
 * a separate stream for error responses.
 */
package org.velriren.ee.agent.core.health.check;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Interface representing an abstract HTTP request and its corresponding
 * response.
 */
public interface HttpExchange {

	<T> T adapt(Class<T> type);
	void setHeader(String name, String value);
	void addHeader(String name, String value);

	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;

	void setConnectTimeout(int timeoutInMillis);
	int getConnectTimeout();

	void setReadTimeout(int timeoutInMillis);

	URL getUrl();

	void setDoOutput(boolean value);
	void setDoInput(boolean value);

	String getHeader(String name);

	String getRequestMethod();

	void connect() throws IOException;

	InputStream getErrorStream2();

}
