package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * AgentStarter's main with the console down: it says so and goes on, retrying in the background.
 */
public class AgentStarterOfflineTest {

	@Test
	public void withTheConsoleDownTheLocalStartLogsItAndDoesNotBlock() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		File configDir = new File("target/agent-offline-test/config");
		configDir.mkdirs();
		System.setProperty("hdiv.config.dir", configDir.getAbsolutePath());
		System.setProperty("hdiv.server.name", "offline-test");
		System.setProperty("hdiv.console.url", "http://127.0.0.1:" + port + "/hdiv-console-services");
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		long start = System.currentTimeMillis();
		try {
			AgentStarter.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertTrue(System.currentTimeMillis() - start < 20000);
		assertTrue(captured.toString(), captured.toString().contains("Not connected to remote console"));
		boolean retrying = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			retrying |= thread.isDaemon() && thread.getState() == Thread.State.TIMED_WAITING
					&& String.valueOf(thread.getStackTrace().length > 0 ? thread.getStackTrace()[thread.getStackTrace().length - 1] : "")
							.contains("Thread.run");
		}
		assertTrue("a daemon thread retries the connection", retrying);
	}
}
