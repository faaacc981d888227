package org.velriren.ee.commons.agent.services.longexec;

public class ReadObjectEvent extends AbstractEvent {

	public ReadObjectEvent() {
		super(EventType.READ_OBJECT);
	}
}
