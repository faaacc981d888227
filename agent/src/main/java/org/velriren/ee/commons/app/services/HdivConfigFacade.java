package org.velriren.ee.commons.app.services;

/**
 * Fetches the agent's configuration from the console.
 */
public interface HdivConfigFacade {

	void report();
}
