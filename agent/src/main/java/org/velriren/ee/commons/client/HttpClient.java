package org.velriren.ee.commons.client;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Sends requests to the console and returns the body of the answer.
 */
public interface HttpClient {

	Charset charset = Charset.forName("UTF-8");

	void disableTraces();

	void setSecurityToken(String securityToken);

	String processRequest(String url, HttpMethod method, String data) throws IOException;
}
