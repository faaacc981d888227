package org.velriren.ee.agent.core.messaging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.DefaultSecurityThreatsFacade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EventQueueTest {

	private static void deleteAll(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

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
			File configDir = new File("target/eventqueue-test");
			ConfigProperty.HDIV_CONFIG_DIR.setValue(configDir.getAbsolutePath());
			File queueDir = ConfigProperty.fileOnConfigDir("queue");
			deleteAll(queueDir);
			DefaultSecurityThreatsFacade threats = new DefaultSecurityThreatsFacade("http://127.0.0.1:" + console.getAddress().getPort() + "/c", false);
			EventQueue queue = new EventQueue();
			queue.start(threats.andThen(queue));

			threats.subscribe("shop").addInfo(new AttackLog(new Date(), "SQL_INJECTION", "/shop/find", "q", "' OR 1=1 --",
					"' OR 1=1 --", VulnerabilityOriginType.PARAMETER, "GET", "127.0.0.1", "q=x", null, 42L));
			threats.report();

			for (int i = 0; i < 100 && (posted.isEmpty() || queueDir.list().length > 0); i++) {
				Thread.sleep(100);
			}
			assertTrue(Arrays.toString(queueDir.list()), queueDir.list().length == 0);
			assertTrue(posted.toString(), posted.size() == 1 && posted.get(0).startsWith("POST ")
					&& posted.get(0).contains("shop") && posted.get(0).contains("SQL_INJECTION"));
		} finally {
			console.stop(0);
		}
	}
}
