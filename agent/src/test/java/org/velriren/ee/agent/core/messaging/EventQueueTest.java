package org.velriren.ee.agent.core.messaging;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.DefaultSecurityThreatsFacade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EventQueueTest {

	@Test
	public void aReportedThreatReachesTheConsoleThroughTheQueue() throws Exception {
		final List<String> posted = new CopyOnWriteArrayList<String>();
		HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		console.createContext("/c/api/threats", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				posted.add(exchange.getRequestMethod() + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("{}".getBytes("UTF-8"));
				exchange.close();
			}
		});
		console.start();
		try {
			DefaultSecurityThreatsFacade threats = new DefaultSecurityThreatsFacade("http://127.0.0.1:" + console.getAddress().getPort() + "/c", false);
			EventQueue queue = new EventQueue();
			queue.start(threats.andThen(queue));

			threats.subscribe("shop").addInfo(new AttackLog(new Date(), "SQL_INJECTION", "/shop/find", "q", "' OR 1=1 --",
					"' OR 1=1 --", VulnerabilityOriginType.PARAMETER, "GET", "127.0.0.1", "q=x", null, 42L));
			threats.report();

			for (int i = 0; i < 100 && posted.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(posted.toString(), posted.size() == 1 && posted.get(0).startsWith("POST ")
					&& posted.get(0).contains("shop") && posted.get(0).contains("SQL_INJECTION"));
		} finally {
			console.stop(0);
		}
	}
}
