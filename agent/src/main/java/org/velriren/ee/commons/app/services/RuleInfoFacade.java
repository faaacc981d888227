package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Collects what the analyzers learn about each application's rules, for the console.
 */
public interface RuleInfoFacade extends ConsoleFacade {

	<T> void subscribe(String app, VulnerabilityType type, T info);
}
