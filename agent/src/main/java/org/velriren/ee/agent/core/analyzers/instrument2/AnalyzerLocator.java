package org.velriren.ee.agent.core.analyzers.instrument2;

import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Finds a registered analyzer by type. It reads the Analyzers service of the registry (the
 * ProtectionAnalyzers set up by AnalyzerManager), because the static Analyzers.get() instance is
 * never filled.
 */
public class AnalyzerLocator {

	private AnalyzerLocator() {
	}

	/**
	 * Null when no Analyzers service is registered yet or no analyzer has this type.
	 */
	public static Analyzer find(VulnerabilityType type) {
		Analyzers analyzers = ServiceRegistryFactory.get(Analyzers.class);
		if (analyzers == null) {
			return null;
		}
		return analyzers.getAnalyzer(type);
	}

	public static Analyzer locate(VulnerabilityType type) {
		return find(type);
	}

	public static Analyzer getAnalyzer(VulnerabilityType type) {
		return find(type);
	}
}
