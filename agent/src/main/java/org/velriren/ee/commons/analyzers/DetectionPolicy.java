package org.velriren.ee.commons.analyzers;

public enum DetectionPolicy {

	ON, OFF
}
