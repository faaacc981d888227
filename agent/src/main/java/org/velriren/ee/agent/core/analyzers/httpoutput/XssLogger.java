/*
 * Checks a value reaching the XSS hook against the XSS analyzer's tainted objects, and logs it
 * when it is tainted without an XSS secure mark. The analyzer is found through AnalyzerLocator and
 * kept in a static field.
 */
package org.velriren.ee.agent.core.analyzers.httpoutput;

import org.velriren.ee.agent.core.analyzers.dataflow.SpringFormAnalyzer;
import org.velriren.ee.agent.core.analyzers.instrument2.AnalyzerLocator;
import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class XssLogger {

	static SpringFormAnalyzer xssAnalyzer;

	private static SpringFormAnalyzer getXssAnalyzer() {
		// A null result from the locator is not cached, so the lookup runs again on the next call
		// until an analyzer is found.
		if (xssAnalyzer == null) {
			xssAnalyzer = (SpringFormAnalyzer) AnalyzerLocator.locate(VulnerabilityType.XSS);

		}
		return xssAnalyzer;
	}

	public static void logXssFlow(Object value, Object value2) {
		SpringFormAnalyzer l = getXssAnalyzer();
		if (l != null) {
			TaintedObjects tos = l.getTaintedObjects();
			TaintedObject t = tos != null ? tos.get(value) : null;
			// Only the first argument is looked up, and a tainted value that already carries
			// SecureMark.XSS is skipped.
			if (t != null && !t.getSecureMarks().contains(SecureMark.XSS)){
				l.log(t);
			}
		}
	}
}
