package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.velriren.ee.agent.core.management.AgentCommandConsole;
import org.velriren.ee.agent.core.management.DevToolImpl;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.ConfigProperty;

import com.prirarex.console.CommandRegistry;
import com.prirarex.console.PipeServer;

import example.Greeter;

/**
 * Behind the licence gate, with the RMI input enabled on the devtool's control page: a call that comes in
 * through the RMI server of an application's remote object is reported, the same object called in the
 * JVM is not.
 */
public class RmiDetectionIT {

	@Test
	public void remoteCallReachesTheThreatsFacade() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// RMI input starts disabled: its analyzer is kept only when disabled ones are (FULL_DETECTION's default)
		System.setProperty("hdiv.workingMode.includeDisabledAnalyzers", "true");
		GuardedTomcat app = new GuardedTomcat("rmi-it", null).serve("/hdiv-devtool/*", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) {
				return "application";
			}
		}).start();
		ServiceRegistryFactory.get().registerService(DevTool.class, new DevToolImpl());
		ServiceRegistryFactory.get().registerService(CommandRegistry.class, new AgentCommandConsole());
		PipeServer.POLL_INTERVAL = 50;
		try {
			assertEquals("200 RMI enabled", app.get("/hdiv-devtool/control/inputs/status/RMI/enable"));
			// an RMI server's application is named after its code source and reports once registered
			AgentConsole.run(new File(ConfigProperty.HDIV_CONFIG_DIR.getValue()), "app test-classes register\n");
			// loaded now, so that the RMI analyzer instruments it
			Greeter local = (Greeter) Class.forName("example.GreeterService").newInstance();
			assertEquals("hello bob", local.greet("bob"));
			assertEquals(Arrays.asList(), app.threats("RMI_DETECTION"));
			Greeter remote = (Greeter) UnicastRemoteObject.exportObject(local, 0);
			try {
				assertEquals("hello bob", remote.greet("bob"));
			} finally {
				UnicastRemoteObject.unexportObject(local, true);
			}
			assertEquals(Arrays.asList("RMI_DETECTION example.GreeterService.greet at example.GreeterService"), app.threats("RMI_DETECTION"));
		} finally {
			app.stop();
		}
	}
}
