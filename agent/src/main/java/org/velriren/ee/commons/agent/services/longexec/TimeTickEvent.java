package org.velriren.ee.commons.agent.services.longexec;

public class TimeTickEvent extends AbstractEvent {

	public TimeTickEvent() {
		super(EventType.TIME_TICK);
	}
}
