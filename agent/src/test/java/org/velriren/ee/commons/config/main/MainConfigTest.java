package org.velriren.ee.commons.config.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.licensing.LicensingServer;

public class MainConfigTest {

	private static HttpServer licensing;

	private static File configDir;

	@BeforeClass
	public static void refusingLicensingServer() throws Exception {
		licensing = LicensingServer.start(0);
		System.setProperty("hdiv.licensing.url", "http://127.0.0.1:" + licensing.getAddress().getPort());
		configDir = new File("target/mainconfig-test/config");
		configDir.mkdirs();
		System.setProperty("hdiv.config.dir", configDir.getAbsolutePath());
	}

	@AfterClass
	public static void stop() {
		licensing.stop(0);
	}

	@Test
	public void theStartStopsAtTheLicenceGateWithOrWithoutALicenceFile() throws Exception {
		new File(configDir, "license.hdiv").delete();
		assertStartRefused();

		FileOutputStream out = new FileOutputStream(new File(configDir, "license.hdiv"));
		out.write("license=AAECAwQ=\nsignature=BQYHCA==\n".getBytes("UTF-8"));
		out.close();
		assertStartRefused();
	}

	private static void assertStartRefused() {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			assertFalse(MainConfig.startup());
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString(), captured.toString().contains("Your license has expired"));
	}
}
