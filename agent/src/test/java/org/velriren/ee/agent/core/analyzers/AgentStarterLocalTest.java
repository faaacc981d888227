package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.console.ConsoleServer;

/**
 * AgentStarter's main, the local start without instrumentation, against the console stand-in.
 */
public class AgentStarterLocalTest {

	@Test
	public void theLocalStartSubscribesTheServerAndFetchesTheAnalyzersConfig() throws Exception {
		HttpServer console = ConsoleServer.start(0);
		File configDir = new File("target/agent-local-test/config");
		configDir.mkdirs();
		System.setProperty("hdiv.config.dir", configDir.getAbsolutePath());
		System.setProperty("hdiv.server.name", "local-test");
		System.setProperty("hdiv.console.url", "http://127.0.0.1:" + console.getAddress().getPort() + ConsoleServer.CONTEXT);
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			AgentStarter.main(new String[0]);
		} finally {
			System.setOut(out);
			console.stop(0);
		}
		String requests = captured.toString();
		assertTrue(requests, requests.contains("POST /api/server/local-test"));
		assertTrue(requests, requests.contains("POST /api/vulnerability-config/analyzersConfig/"));
	}
}
