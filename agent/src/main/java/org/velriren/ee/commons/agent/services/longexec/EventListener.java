package org.velriren.ee.commons.agent.services.longexec;

/**
 * Checks the events of one type.
 */
public interface EventListener<E extends Event> {

	boolean applies(Event.EventType eventType);

	void onEvent(E event);
}
