package org.velriren.ee.agent.core.analyzers.instrument2;

import java.lang.instrument.Instrumentation;

import org.velriren.ee.agent.core.management.ClassRetransformer;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

/**
 * Installs the instrumenting transformer once per JVM and registers it as the ClassRetransformer
 * service, where the analyzers register their visitor factories.
 */
public class InstrumentationSetup {

	private static InstrumentingTransformer transformer;

	private InstrumentationSetup() {
	}

	public static synchronized void install(Instrumentation inst) {
		if (transformer != null) {
			return;
		}
		transformer = new InstrumentingTransformer(inst);
		// Retransformation capable, so classes loaded before a factory is registered can be
		// instrumented later through retransformClass.
		inst.addTransformer(transformer, true);
		ServiceRegistryFactory.get().registerService(ClassRetransformer.class, transformer);
	}
}
