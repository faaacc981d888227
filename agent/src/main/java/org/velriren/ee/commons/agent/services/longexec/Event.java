package org.velriren.ee.commons.agent.services.longexec;

/**
 * Something that happened while a long execution is watched; a listener may flag it as a
 * vulnerability.
 */
public interface Event {

	enum EventType {
		TIME_TICK, HASH_CODE, READ_OBJECT
	}

	boolean isReportVulnerability();

	void setReportVulnerability(boolean reportVulnerability);

	EventType getType();
}
