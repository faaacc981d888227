package org.velriren.ee.commons.agent.services.sensitive;

/**
 * How the access to a sensitive classifier's values is recorded. The tracking name is its key in
 * the classifier's settings.
 */
public enum TrackingType {

	SUMMARY_PER_USER("summaryPerUser"), ROW_LEVEL_ACCESS_PER_USER("rowLevelAccessPerUser");

	private final String trackingName;

	private TrackingType(String trackingName) {
		this.trackingName = trackingName;
	}

	public String getTrackingName() {
		return trackingName;
	}
}
