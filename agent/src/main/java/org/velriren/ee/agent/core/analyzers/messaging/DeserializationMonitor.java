/*
 * Forwards messaging hooks to the untrusted-deserialization detector, which is found through
 * AnalyzerLocator and cached in a static field.
 */
package org.velriren.ee.agent.core.analyzers.messaging;

import org.velriren.ee.agent.core.analyzers.deserialization.hooks.DeserializationDetector;
import org.velriren.ee.agent.core.analyzers.instrument2.AnalyzerLocator;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Hooks called around Spring messaging handleMessage to track deserialization.
 */
public class DeserializationMonitor {

	static DeserializationDetector analyzer;

	private static DeserializationDetector getAnalyzer() {
		if (analyzer == null) {
			analyzer = (DeserializationDetector) AnalyzerLocator
					.locate(VulnerabilityType.UNTRUSTED_DESERIALIZATION);
		}
		return analyzer;
	}

	public static void recordDeserialization(Object obj) {
		// Tracks the object's class loader under the label WebSocket. A null object, or no
		// detector found, ends in a NullPointerException.
		getAnalyzer().track("WebSocket", obj.getClass().getClassLoader());
	}

	public static void stopMonitoring() {
		// Sends the stop command to the detector.
		getAnalyzer().control("stop");
	}
}
