/*
 * Base class for agent services. It captures the service registry once, when the instance is
 * created, and uses it to look up collaborators and to start command builders.
 */
package org.velriren.ee.commons.agent.services;

import com.prirarex.console.CommandBuilder;
import com.prirarex.console.CommandRegistry;

import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

public class AgentService {

	/**
	 * Read at construction, so a later change to the factory's registry is not seen by this
	 * instance.
	 */
	protected ServiceRegistry registry = ServiceRegistryFactory.get();

	protected final <T> T lookupService(Class<T> clazz) {
		return registry.getService(clazz);
	}

	protected final CommandBuilder registerCommand(String applicationName) {
		CommandRegistry commands = lookupService(CommandRegistry.class);
		// Without a registered CommandRegistry, this hands back a detached new CommandBuilder
		// instead of failing.
		return commands != null ? commands.newBuilder(applicationName) : new CommandBuilder();
	}
}
