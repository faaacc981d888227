package org.velriren.ee.agent.core.analyzers.clamav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Assume;
import org.junit.Test;

/**
 * ClamAvFileScanner's main against the clamd of the settings hdiv.clamav.host and hdiv.clamav.port (default
 * 127.0.0.1:3310, as .ci/run starts it with the test file's signature). Skipped when no clamd answers there.
 */
public class ClamAvFileScannerTest {

	public static final String HOST = System.getProperty("hdiv.clamav.host", "127.0.0.1");

	public static final int PORT = Integer.getInteger("hdiv.clamav.port", 3310);

	/** The test file: the antivirus test string, which the clamd set up for the tests detects. */
	public static final File TEST_FILE = new File("src/test/resources/clamav/eicar.com.txt");

	@Test
	public void theMainReportsTheTestFileInfectedAndACleanFileClean() throws Exception {
		assumeClamd();
		File clean = new File("target/clamav-test/clean.txt");
		clean.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(clean);
		out.write("a clean file\n".getBytes("US-ASCII"));
		out.close();

		assertEquals("false", runMain(HOST, PORT, TEST_FILE));
		assertEquals("true", runMain(HOST, PORT, clean));
	}

	@Test
	public void theMainSaysItCannotConnectWhenClamdIsDown() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		try {
			runMain("127.0.0.1", port, TEST_FILE);
			fail("scanned without clamd");
		} catch (ClamAvException e) {
			assertEquals("Cannot connect to ClamAV at 127.0.0.1:" + port, e.getMessage());
		}
	}

	private static String runMain(String host, int port, File file) throws Exception {
		System.setProperty("hdiv.clamav.host", host);
		System.setProperty("hdiv.clamav.port", String.valueOf(port));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ClamAvFileScanner.main(new String[] { file.getPath() });
		} finally {
			System.setOut(stdout);
		}
		return printed.toString().trim();
	}

	/** Skips the test unless clamd answers PING at the set host and port. */
	public static void assumeClamd() {
		String reply = "";
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(HOST, PORT), 2000);
			socket.setSoTimeout(2000);
			socket.getOutputStream().write("zPING\0".getBytes("US-ASCII"));
			byte[] buffer = new byte[16];
			InputStream in = socket.getInputStream();
			int read = in.read(buffer);
			reply = read > 0 ? new String(buffer, 0, read, "US-ASCII") : "";
			socket.close();
		} catch (Exception e) {
			reply = e.toString();
		}
		Assume.assumeTrue("no clamd at " + HOST + ":" + PORT + " (" + reply + ")", reply.startsWith("PONG"));
	}
}
