package org.velriren.ee.agent.core.analyzers;

import java.io.File;
import java.nio.file.Files;

import org.velriren.ee.agent.core.management.AgentCommandConsole;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.ConfigProperty;

import com.prirarex.console.CommandRegistry;
import com.prirarex.console.PipeServer;

import stubs.licensing.LicensingServer;

/**
 * Test code only: behind the licence gate, the command console as AgentStarter.start registers it, then the
 * analyzers; commands go in through the pipe files.
 */
final class AgentConsole {

	private AgentConsole() {
	}

	/** Returns the pipe folder: the config dir as the program settles it. */
	static File start(String name) throws Exception {
		String url = "http://127.0.0.1:" + LicensingServer.start(0).getAddress().getPort();
		System.setProperty("hdiv.licensing.url", url);
		System.setProperty("hdiv.console.url", url);
		File dir = new File("target/" + name + "/config");
		dir.mkdirs();
		BehindTheGate.start(dir.getAbsolutePath());
		PipeServer.POLL_INTERVAL = 50;
		ServiceRegistryFactory.get().registerService(CommandRegistry.class, new AgentCommandConsole());
		AnalyzerManager.initialize();
		return new File(ConfigProperty.HDIV_CONFIG_DIR.getValue());
	}

	/** Writes the lines into in.io and returns out.io once the console has emptied in.io. */
	static String run(File dir, String lines) throws Exception {
		File in = new File(dir, "in.io");
		Files.write(in.toPath(), lines.getBytes("UTF-8"));
		for (int i = 0; i < 200 && in.length() != 0; i++) {
			Thread.sleep(50);
		}
		return new String(Files.readAllBytes(new File(dir, "out.io").toPath()), "UTF-8");
	}
}
