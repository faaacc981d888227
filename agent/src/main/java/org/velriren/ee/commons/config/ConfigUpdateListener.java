package org.velriren.ee.commons.config;

/**
 * Told when the value of a configuration property changes.
 */
public interface ConfigUpdateListener {

	void onConfigUpdate();
}
