package org.velriren.ee.commons.threat;

public enum Confidence {

	HIGHEST, HIGH, MEDIUM, LOW
}
