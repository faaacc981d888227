/*
 * Forwards an agent event to every registered service that implements EventAware, calling onEvent
 * in the order the registry's filtered iteration yields them; the overload that takes only a type
 * wraps it in a new Event and takes the same path.
 */
package org.velriren.ee.agent.core.events;

import java.util.Iterator;

import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventAware;
import org.velriren.ee.commons.agent.services.EventDispatcher;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.function.Predicate;

public class ServiceEventDispatcher implements EventDispatcher {

    Predicate<Object> eventAwareFilter = new Predicate<Object>() {
        @Override
        public boolean test(Object t) {
            return t instanceof EventAware;
        }
    };

    @Override
    public void dispatch(Event event) {
        // The registry is filtered again on each dispatch, so services registered after this
        // dispatcher was created still receive events.
        for (Iterator iterator = ServiceRegistryFactory.get().filter(eventAwareFilter).iterator(); iterator.hasNext();) {
            EventAware dispatchable = (EventAware) iterator.next();
            dispatchable.onEvent(event);
        }
    }

    @Override
    public void dispatch(Event.EventType eventType) {
        dispatch(new Event(eventType));
    }
}
