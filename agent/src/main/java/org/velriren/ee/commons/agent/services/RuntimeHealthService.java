package org.velriren.ee.commons.agent.services;

import java.util.Map;

/**
 * The agent's health checks, by name, with their results.
 */
public interface RuntimeHealthService {

	Map<String, String> getStatus();
}
