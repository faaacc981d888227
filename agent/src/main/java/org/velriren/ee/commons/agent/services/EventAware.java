package org.velriren.ee.commons.agent.services;

/**
 * A registered service that is told of the agent's events.
 */
public interface EventAware {

	void onEvent(Event event);
}
