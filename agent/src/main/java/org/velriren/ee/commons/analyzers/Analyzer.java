package org.velriren.ee.commons.analyzers;

import java.util.Map;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Base interface of the API for analyzers
 */
public interface Analyzer {

	/**
	 * Key for Analyzers.getAnalyzer; one analyzer is indexed per type.
	 */
	VulnerabilityType getId();

	/**
	 * Returns the protection type of the analyzer
	 */
	ProtectionType canBlock();

	/**
	 * True if the analyzer should be used for monitoring
	 */
	boolean canDetect();

	/**
	 * Analyzer status and configuration
	 */
	AnalyzerStatus getStatus();

	void command(String command, Map<String, String> options);

	/**
	 * Command names passed to command(...).
	 */
	String COMMAND_RESET = "RESET";
	String COMMAND_DELAYED_EXECUTION_CALLBACK = "HDIV_DELAYED_EXECUTION_CALLBACK";
}
