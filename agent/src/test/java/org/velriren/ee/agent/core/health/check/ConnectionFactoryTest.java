package org.velriren.ee.agent.core.health.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ConnectionFactoryTest {

	@Test
	public void aConsoleCertificateIsTrustedOnlyWhenItsValidationIsSwitchedOff() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(getClass().getResourceAsStream("/selfsigned.jks"), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		String url = "https://localhost:" + server.getAddress().getPort() + "/console";
		System.setProperty("hdiv.console.url", url);
		try {
			System.setProperty("hdiv.console.validate.certificate", "true");
			try {
				open(url).getResponseCode2();
				fail("a self-signed certificate passed validation");
			} catch (SSLHandshakeException expected) {
			}
			System.setProperty("hdiv.console.validate.certificate", "false");
			assertEquals(200, open(url).getResponseCode2());
		} finally {
			System.clearProperty("hdiv.console.url");
			System.clearProperty("hdiv.console.validate.certificate");
			server.stop(0);
		}
	}

	private static HttpConnection open(String url) {
		return ConnectionFactory.INSTANCE.open(url, ProxySettings.builder().applyTrustPolicy().build()).adapt(HttpConnection.class);
	}
}
