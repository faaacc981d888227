package org.velriren.ee.commons.agent.services;

import java.util.Date;
import java.util.Map;

public interface ConfigurationService {

	interface Config {

		/**
		 * Apply configuration changes.
		 */
		void apply();

	}

	/**
	 * Load application configuration.
	 *
	 * @return configuration
	 */
	Config loadConfig();

	/**
	 * Save application configuration.
	 *
	 */
	void saveConfig();

	/**
	 * Takes a map of updated application properties. saveSystemConfig takes the system-level
	 * counterpart.
	 */
	void saveConfig(Map<String, String> applicationPropertiesUpdated);

	void saveSystemConfig(Map<String, String> systemPropertiesUpdated);

	/**
	 * Retrieve configuration properties.
	 *
	 * @return configuration properties.
	 */
	Map<String, String> getConfig();

	/**
	 *
	 * @return the date of the last local update
	 */
	Date getLastLocalUpdate();
}
