package org.velriren.ee.agent.core.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.console.ConsoleServer;

/**
 * A queued dump is uploaded by the manager's worker through HttpUploader to the console stand-in and removed; with the
 * console down the upload fails at once and the report stays for the next run.
 */
public class ReportUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aReportIsUploadedToTheConsoleAndKeptWhenTheConsoleIsDown() throws Exception {
		System.setProperty("hdiv.config.dir", tmp.getRoot().getPath());
		HttpServer console = ConsoleServer.start(0);
		System.setProperty("hdiv.console.url", "http://127.0.0.1:" + console.getAddress().getPort() + ConsoleServer.CONTEXT);
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		ReportingManager manager = new ReportingManager();
		try {
			assertTrue(manager.dumpReport(1));
			waitForWorker(manager);
		} finally {
			System.setOut(out);
			console.stop(0);
		}
		assertTrue(captured.toString(), captured.toString().contains("POST /api/health/report"));
		assertTrue(captured.toString(), captured.toString().contains("_lite1.zip"));
		assertEquals(0, manager.getReportFiles().length);

		ServerSocket closed = new ServerSocket(0);
		System.setProperty("hdiv.console.url", "http://127.0.0.1:" + closed.getLocalPort() + ConsoleServer.CONTEXT);
		closed.close();
		manager = new ReportingManager();
		long start = System.currentTimeMillis();
		assertTrue(manager.dumpReport(1, new HashMap<String, String>()));
		waitForWorker(manager);
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals(1, manager.getReportFiles().length);
	}

	private static void waitForWorker(ReportingManager manager) throws InterruptedException {
		for (int i = 0; i < 200 && !manager.hasPendingDumps(); i++) {
			Thread.sleep(50);
		}
	}
}
