package org.velriren.ee.agent.core.health.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.ConnectionFactory;
import org.velriren.ee.agent.core.health.check.HttpConnection;
import org.velriren.ee.agent.core.health.check.ProxySettings;
import org.velriren.ee.agent.core.health.check.Resources;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Posts a report zip to the management console: <code>POST {console.url}/api/health/report</code>
 * with the zip as body, the console token and the licence key in headers. The proxy comes from the
 * proxy.* system properties and certificates are checked as for the other console calls.
 */
public class HttpUploader implements Uploader {

	static final String REPORT_PATH = "/api/health/report";

	private static final int CONNECT_TIMEOUT = 10 * 1000;

	private static final int READ_TIMEOUT = 60 * 1000;

	private static final Logger logger = LoggerFactory.getLogger(HttpUploader.class);

	@Override
	public boolean upload(String license, File report) {
		String consoleUrl = ConfigProperty.HDIV_CONSOLE_URL.getValue();
		if (consoleUrl == null || !report.isFile()) {
			return false;
		}
		HttpConnection connection = null;
		InputStream in = null;
		try {
			ProxySettings settings = ProxySettings.builder().setType(Proxy.Type.HTTP).setHost(System.getProperty("proxy.server"))
					.setPort(Integer.getInteger("proxy.port")).setUser(System.getProperty("proxy.username"))
					.setPassword(System.getProperty("proxy.password")).applyTrustPolicy().build();
			connection = ConnectionFactory.INSTANCE.open(consoleUrl + REPORT_PATH, settings).adapt(HttpConnection.class);
			connection.setRequestMethod2("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setHeader("Content-Type", "application/zip");
			connection.setHeader("Content-Disposition", "attachment; filename=\"" + report.getName() + "\"");
			connection.setHeader("X-hdiv-license", license);
			String token = ConfigProperty.HDIV_CONSOLE_TOKEN.getValue();
			if (token != null) {
				connection.setHeader("X-hdiv-console-services-token", token);
			}

			in = new FileInputStream(report);
			OutputStream out = connection.getOutputStream();
			try {
				Resources.copy(in, out);
			} finally {
				out.close();
			}

			int code = connection.getResponseCode2();
			if (code >= 200 && code < 300) {
				return true;
			}
			logger.warn("Health report " + report.getName() + " not accepted by the console: HTTP " + code);
		} catch (Exception e) {
			logger.warn("Health report " + report.getName() + " not uploaded: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
			if (connection != null) {
				connection.disconnect2();
			}
		}
		return false;
	}
}
