package org.velriren.ee.commons.agent.services;

/**
 * Hands an event to the services that listen for events.
 */
public interface EventDispatcher {

	void dispatch(Event event);

	void dispatch(Event.EventType eventType);
}
