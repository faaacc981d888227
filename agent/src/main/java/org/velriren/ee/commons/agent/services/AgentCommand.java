/*
 * Base class for console commands that look up agent services. Each lookup asks
 * ServiceRegistryFactory for the current registry rather than keeping a reference.
 */
package org.velriren.ee.commons.agent.services;

import com.prirarex.console.AbstractCommand;

import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

public abstract class AgentCommand extends AbstractCommand {

	public AgentCommand(String... names) {
		super(names);
	}

	public AgentCommand(boolean advanced, String... names) {
		super(advanced, names);
	}

	protected <T> T lookupService(Class<T> clazz) {
		return getServiceRegistry().getService(clazz);
	}

	/**
	 * Not cached, so a registry replaced in the factory is seen by the next lookup.
	 */
	protected ServiceRegistry getServiceRegistry() {
		return ServiceRegistryFactory.get();
	}
}
