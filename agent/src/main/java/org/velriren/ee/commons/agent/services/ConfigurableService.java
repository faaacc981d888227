package org.velriren.ee.commons.agent.services;

import java.util.List;

import org.velriren.ee.commons.config.Configurable;

/**
 * Services implement this interface to hand out their Configurable instances.
 */
public interface ConfigurableService {

	/**
	 * Each returned Configurable is a separate settings target. StrategySelector returns only
	 * itself.
	 */
	List<Configurable> getConfigurables();
}
