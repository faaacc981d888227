package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.velriren.ee.agent.core.management.AgentCommandConsole;
import org.velriren.ee.commons.config.ConfigProperty;

import com.prirarex.console.PipeServer;
import com.sun.net.httpserver.HttpServer;

import stubs.console.ConsoleServer;

/**
 * Behind the licence gate, the command console the start registers runs the connection check "network test
 * services" (ConsoleClient over ConnectionFactory): the console stand-in answers, a closed port does not.
 */
public class NetworkCheckTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theConsoleStandInIsReachableAndAClosedPortIsNot() throws Exception {
		BehindTheGate.start(tmp.getRoot().getPath());
		HttpServer console = ConsoleServer.start(0);
		System.setProperty("hdiv.console.url", "http://127.0.0.1:" + console.getAddress().getPort() + ConsoleServer.CONTEXT);
		PipeServer.POLL_INTERVAL = 50;
		new AgentCommandConsole();
		File dir = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue());
		try {
			String answer = ask(dir, "network test services");
			assertTrue(answer, answer.contains("Status:200"));
		} finally {
			console.stop(0);
		}
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("hdiv.console.url", "http://127.0.0.1:" + closed.getLocalPort() + ConsoleServer.CONTEXT);
		closed.close();
		String answer = ask(dir, "network test services");
		assertTrue(answer, answer.contains("Connection refused"));
	}

	private static String ask(File dir, String command) throws Exception {
		File out = new File(dir, "out.io");
		out.delete();
		FileOutputStream in = new FileOutputStream(new File(dir, "in.io"));
		in.write((command + "\n").getBytes("UTF-8"));
		in.close();
		String text = "";
		for (int i = 0; i < 200 && text.isEmpty(); i++) {
			Thread.sleep(50);
			text = out.exists() ? new String(Files.readAllBytes(out.toPath()), "UTF-8") : "";
		}
		return text;
	}
}
