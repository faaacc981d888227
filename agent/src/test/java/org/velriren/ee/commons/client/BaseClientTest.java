package org.velriren.ee.commons.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.velriren.ee.commons.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BaseClientTest {

	private HttpServer server;

	private String url;

	/** Each request as "METHOD path token body". */
	private final List<String> received = new ArrayList<String>();

	/** Status of the next answers; 200 once this runs out. */
	private final List<Integer> statuses = new ArrayList<Integer>();

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
						+ exchange.getRequestHeaders().getFirst("X-hdiv-console-services-token") + " "
						+ IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
				int status = statuses.isEmpty() ? 200 : statuses.remove(0);
				byte[] body = (status == 200 ? "answer of " + exchange.getRequestURI().getPath() : "no such page").getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void answersComeBackAndErrorsCarryTheirBody() throws IOException {
		BaseClient client = new BaseClient();
		client.setSecurityToken("k1");
		assertEquals("answer of /api/x", client.processRequest(url + "/api/x", HttpMethod.POST, "{\"a\":1}"));
		assertEquals("POST /api/x k1 {\"a\":1}", received.get(0));

		statuses.add(404);
		try {
			client.processRequest(url + "/api/missing", HttpMethod.GET, null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Error -404-") && e.getMessage().contains("no such page"));
		}
	}

	@Test
	public void aFailedPostIsSentAgainBeforeTheNextOne() throws IOException {
		ConsoleHttpClient client = new ConsoleHttpClient(Charset.forName("UTF-8"), 2000);
		statuses.add(500);
		try {
			client.processRequest(url + "/api/threats", HttpMethod.POST, "first");
			fail();
		} catch (IOException expected) {
		}
		client.processRequest(url + "/api/threats", HttpMethod.POST, "second");
		assertEquals(3, received.size());
		assertEquals("POST /api/threats null first", received.get(1));
		assertEquals("POST /api/threats null second", received.get(2));
	}
}
