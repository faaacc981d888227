package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.Test;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Behind the licence gate, the dev agent's steps of AgentStarter.start: the analyzers are registered, the
 * transformers installed, and an application class loaded afterwards is instrumented and still runs.
 * An IT: the start instruments JDK classes (the file streams), whose hooks need the agent jar on the boot class path.
 */
public class InstrumentationPipelineIT {

	@Test
	public void anApplicationClassLoadedAfterTheStartIsInstrumentedAndStillRuns() throws Exception {
		File dir = new File("target/pipeline-test/config");
		dir.mkdirs();
		// The example runs on embedded Tomcat, whose application classes come from the system class loader.
		System.setProperty("hdiv.single.app", "true");
		ConfigurationService.Config config = BehindTheGate.start(dir.getAbsolutePath());
		Instrumentation inst = ByteBuddyAgent.getInstrumentation();

		AnalyzerManager.initialize();
		AnalyzerManager.applyConfiguration(inst, config);
		AnalyzerManager.instrumentAtStartup(inst, new StringConsumer() {

			@Override
			public void accept(String serverName) {
			}
		});
		Analyzers analyzers = ServiceRegistryFactory.get().getService(Analyzers.class);
		assertNotNull(analyzers.getAnalyzer(VulnerabilityType.SQL_INJECTION));

		final String name = "example.ExampleQuery";
		final byte[][] seen = new byte[1][];
		ClassFileTransformer recorder = new ClassFileTransformer() {

			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
					byte[] bytes) {
				if (name.replace('.', '/').equals(className)) {
					seen[0] = bytes;
				}
				return null;
			}
		};
		// Retransform-capable like the agent's own transformer, so it runs after it.
		inst.addTransformer(recorder, true);
		InputStream in = getClass().getResourceAsStream("/" + name.replace('.', '/') + ".class");
		byte[] original = IOUtils.toByteArray(in);
		in.close();
		Class<?> loaded = Class.forName(name);
		inst.removeTransformer(recorder);

		assertNotNull(seen[0]);
		assertFalse(Arrays.equals(original, seen[0]));
		assertEquals("SELECT id FROM users WHERE name = 'bob'", loaded.getMethod("query", String.class).invoke(null, "bob"));
	}
}
