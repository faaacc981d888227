/*
 * Groups evidence items with a set of weighting strings. Both sets are created once and the
 * getters hand out the live sets, so callers add to them directly.
 */
package org.velriren.ee.commons.threat;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class EvidenceCollection implements Serializable {

	/** Identifies the instances of this class during the serialization process */
	private static final long serialVersionUID = 1L;

	private final Set<Evidence> evidence = new HashSet<>();

	private final Set<String> weighting = new HashSet<>();

	public Set<String> getWeighting() {
		return weighting;
	}

	public Set<Evidence> getEvidence() {
		return evidence;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("EvidenceCollection [");
		// Both fields are final and initialized, so both labels always print.
		if (evidence != null) {
			sb.append("list=");
			sb.append(evidence);
			sb.append(", ");
		}
		if (weighting != null) {
			sb.append("weightedStrings=");
			sb.append(weighting);
		}
		sb.append("]");
		return sb.toString();
	}

}
