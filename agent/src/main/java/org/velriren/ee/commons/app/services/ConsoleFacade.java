package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.app.Application;

/**
 * A service that collects data per application and reports it to the console.
 */
public interface ConsoleFacade {

	void report();

	@Deprecated
	void unsubscribe(String application);

	void unsubscribe(Application application);
}
