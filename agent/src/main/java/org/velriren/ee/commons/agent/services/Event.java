/*
 * Immutable pair of an event type and an optional untyped payload; the one-argument constructor
 * leaves the payload null.
 */
package org.velriren.ee.commons.agent.services;

public class Event {

	public enum EventType {
		START, STOP, FILE_EXEC, NET_CONNECTION
	};

	EventType type;
	Object data;

	public Event(EventType type) {
		this(type, null);
	}

	public Event(EventType type, Object data) {
		this.type = type;
		this.data = data;
	}

	public EventType getType() {
		return type;
	}

	/**
	 * The cast is unchecked, so asking for the wrong type fails with ClassCastException only where
	 * the caller's assignment happens.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getData() {
		return (T) data;
	}
}
