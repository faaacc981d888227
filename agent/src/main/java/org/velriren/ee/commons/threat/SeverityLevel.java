package org.velriren.ee.commons.threat;

/**
 * Severity bands of a score from 0 to 10, with the colour the toolbar shows for each.
 */
public enum SeverityLevel {

	LOW(0, "#4caf50"), MEDIUM(4, "#ff9800"), HIGH(7, "#f44336");

	private final double from;

	private final String color;

	private SeverityLevel(double from, String color) {
		this.from = from;
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public static SeverityLevel findBySeverity(double severity) {
		SeverityLevel found = LOW;
		for (SeverityLevel level : values()) {
			if (severity >= level.from) {
				found = level;
			}
		}
		return found;
	}
}
