package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.Test;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

import com.sun.net.httpserver.HttpServer;

import stubs.licensing.LicensingServer;

/**
 * The -javaagent start on the test JVM's Instrumentation: it loads the configuration and stops at the licence gate.
 */
public class AgentStartTest {

	@Test
	public void theStartRegistersTheConfigurationAndStopsAtTheLicenceGate() throws Exception {
		HttpServer licensing = LicensingServer.start(0);
		File configDir = new File("target/agent-start-test/config");
		configDir.mkdirs();
		System.setProperty("hdiv.config.dir", configDir.getAbsolutePath());
		System.setProperty("hdiv.licensing.url", "http://127.0.0.1:" + licensing.getAddress().getPort());
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			AgentStarter.start(ByteBuddyAgent.getInstrumentation());
		} finally {
			System.setErr(err);
			licensing.stop(0);
		}
		assertTrue(captured.toString(), captured.toString().contains("Your license has expired"));
		assertNotNull(ServiceRegistryFactory.get().getService(ConfigurationService.class));
		assertNull(ServiceRegistryFactory.get().getService(Analyzers.class));
	}
}
