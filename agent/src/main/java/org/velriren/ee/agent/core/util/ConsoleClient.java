/*
 * HTTP GET client for the console URL set in the configuration. It collects debug lines and, only
 * when debug is set, trace lines in one buffer, and a fetch returns that buffer.
 */
package org.velriren.ee.agent.core.util;

import java.io.IOException;

import org.velriren.ee.commons.client.BaseClient;
import org.velriren.ee.commons.client.HttpClient;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.config.ConfigProperty;

public class ConsoleClient extends BaseClient {

	/**
	 * The buffer is never cleared, so each fetch returns all the text from earlier fetches on the
	 * same instance.
	 */
	StringBuilder output = new StringBuilder();

	private final boolean debug;

	public ConsoleClient(boolean debug) {
		super(HttpClient.charset, 10000);
		this.debug = debug;
	}

	@Override
	protected void logDebug(String msg) {
		output.append(msg).append('\n');
	}

	@Override
	protected boolean isDebugEnabled() {
		// Debug is always on, so the status line and base-class debug messages always reach the
		// buffer.
		return true;
	}

	@Override
	protected boolean isTraceEnabled() {
		return debug;
	}

	@Override
	protected void logTrace(String msg) {
		if (debug) {
			output.append(msg).append('\n');
		}
	}

	public String fetchConsole() throws IOException {
		return fetch(ConfigProperty.HDIV_CONSOLE_URL.getValue());
	}

	public String fetchApplications() throws IOException {
		return fetch(ConfigProperty.HDIV_CONSOLE_URL.getValue() + "/public/api/applications");
	}

	/**
	 * The token must be set before connect, and the status is logged before the body is read.
	 */
	public String fetch(String url) throws IOException {
		setSecurityToken(ConfigProperty.HDIV_CONSOLE_TOKEN.getValue());
		connect(url, HttpMethod.GET);
		logDebug("Status:" + getConnection().getResponseCode2());
		readResponse();
		return output.toString();
	}
}
