package org.velriren.ee.commons.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.velriren.ee.commons.agent.services.ConfigurableService;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.function.Predicate;

/**
 * Gathers the settings targets of every registered service.
 */
public final class ConfigurableRegistry {

	private ConfigurableRegistry() {
	}

	public static Collection<Configurable> collectConfigurables() {
		Collection<ConfigurableService> services = ServiceRegistryFactory.get().filter(new Predicate<Object>() {

			@Override
			public boolean test(Object service) {
				return service instanceof ConfigurableService;
			}
		});
		List<Configurable> configurables = new ArrayList<Configurable>();
		for (ConfigurableService service : services) {
			configurables.addAll(service.getConfigurables());
		}
		return configurables;
	}
}
