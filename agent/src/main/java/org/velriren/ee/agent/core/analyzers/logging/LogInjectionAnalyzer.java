/*
 * Reports logger arguments that are tracked as tainted. It receives each logger call's argument
 * list through apply and returns the list unchanged.
 */
package org.velriren.ee.agent.core.analyzers.logging;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports tainted values passed to logger methods, for example: <code>
 * log.info("parametrized message {}", new String(param));
 * </code>
 *
 */
public class LogInjectionAnalyzer extends AbstractLogAnalyzer {

	public LogInjectionAnalyzer() {
		super(VulnerabilityType.LOG_INJECTION);

	}

	public List<Object> reportTaintedArguments(final List<Object> arg) {

			// Any exception ends the scan quietly, so arguments after the failing one are not
			// checked.
			try {
				TaintedObjects to = getTaintedObjects();
				if (to != null) {
					for (Object obj : arg) {

						if (obj != null) {
							// Each non-null argument is looked up first as itself and then by its
							// toString text. The entry from to.get for whichever matched is
							// reported with the shared context supplier.
							if (findTainted(to, obj) != null) {
								reportTainted(to.get(obj), getContextSupplier());
							} else if (findTainted(to, obj.toString()) != null) {
								reportTainted(to.get(obj.toString()), getContextSupplier());
							}
						}

					}
				}
			} catch (IllegalArgumentException e) {
				// ignored
			} catch (Exception ex) {
				// ignored
			}
		return arg;
	}

	@Override
	public List<Object> apply(List<Object> value) {
		return reportTaintedArguments(value);
	}
}
