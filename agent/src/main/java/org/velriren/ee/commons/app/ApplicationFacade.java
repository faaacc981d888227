package org.velriren.ee.commons.app;

/**
 * Registers the applications the agent finds with the console.
 */
public interface ApplicationFacade {

	void subscribe(Application application);
}
