package org.velriren.ee.commons.app.services;

import java.util.Date;

/**
 * Exchanges the analyzers' configuration with the console.
 */
public interface AnalyzersConfigFacade {

	void report();

	Date getLastConfigDate();
}
