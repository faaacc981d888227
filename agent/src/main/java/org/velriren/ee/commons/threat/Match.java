/*
 * Immutable pair of a description and a score, with an optional matched Range. The range method
 * returns a new Match with the same description and score and leaves the original untouched.
 */
package org.velriren.ee.commons.threat;

import org.velriren.ee.commons.agent.services.dataflow.Range;

public class Match {
	
	final String desc;
	
	final double score;
	
	final Range matched;
	
	public Match(String desc, double score) {
		this(desc, score, null);
	}
	
	public Match(String desc, double score, Range matched) {
		super();
		this.desc = desc;
		this.score = score;
		this.matched = matched;
	}
	
	public Match range(Range range) {
		return new Match(this.desc, this.score, range);
	}

	public String getDesc() {
		return desc;
	}

	public double getScore() {
		return score;
	}

	public Range getMatched() {
		return matched;
	}

	/**
	 * The matched range is never printed, and a null description is skipped.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Match [");
		if (desc != null) {
			sb.append("desc=");
			sb.append(desc);
			sb.append(", ");
		}
		sb.append("score=");
		sb.append(score);
		sb.append("]");
		return sb.toString();
	}
	
}
