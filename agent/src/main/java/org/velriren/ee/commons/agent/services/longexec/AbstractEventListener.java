package org.velriren.ee.commons.agent.services.longexec;

/**
 * Abstract event listener that applies to a single event type.
 * 
 */
public abstract class AbstractEventListener<E extends Event> implements EventListener<E> {

    /**
     * The single event type this listener handles, set once by the subclass.
     */
    private final Event.EventType eventType;

    protected AbstractEventListener(Event.EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Compares enum identity, so the listener applies to exactly one type and never to a related
     * one.
     */
    @Override
    public boolean applies(Event.EventType eventType) {
        return this.eventType == eventType;
    }

}
