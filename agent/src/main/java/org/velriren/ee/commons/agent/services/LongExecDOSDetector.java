package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Watches an operation that may run too long, such as a deserialization, and reports it as a
 * denial of service.
 */
public interface LongExecDOSDetector {

	void start(VulnerabilityType type);

	void stop();

	void hash();

	void readObject();
}
