package org.velriren.ee.commons.agent.services.longexec;

public class HashCodeEvent extends AbstractEvent {

	public HashCodeEvent() {
		super(EventType.HASH_CODE);
	}
}
