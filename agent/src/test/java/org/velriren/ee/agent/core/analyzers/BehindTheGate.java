package org.velriren.ee.agent.core.analyzers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.agent.core.management.ConfigurationServiceImpl;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.pb.impl.License;

/**
 * Test code only: the state just after a passed licence check (GUIDE.md, "The licence"), reached through the
 * steps AgentStarter.start runs before and at the gate.
 */
final class BehindTheGate {

	private BehindTheGate() {
	}

	static ConfigurationService.Config start(String configDir) throws Exception {
		System.setProperty("hdiv.config.dir", configDir);
		MainConfig.setup();
		ConfigurationServiceImpl configService = new ConfigurationServiceImpl();
		ServiceRegistryFactory.get().registerService(ConfigurationService.class, configService);
		ConfigurationService.Config config = configService.loadConfig();
		long now = System.currentTimeMillis();
		License licence = new License("test", "test", "test", "test", now, now - 60000, now + 3600000, 1,
				Collections.<License.Feature> emptyList());
		set("license", new ProductLicense(licence, null, null));
		set("licenseExpired", Boolean.TRUE);
		Method mode = MainConfig.class.getDeclaredMethod("applyAgentMode", boolean.class);
		mode.setAccessible(true);
		mode.invoke(null, Boolean.TRUE);
		return config;
	}

	private static void set(String name, Object value) throws Exception {
		Field field = MainConfig.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
