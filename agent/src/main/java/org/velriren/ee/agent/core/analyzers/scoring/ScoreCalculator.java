package org.velriren.ee.agent.core.analyzers.scoring;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Calculates the severity of a threat, given a set of scores
 */
public class ScoreCalculator {

	private ScoreCalculator() {
	}

	/**
	 * Adds every weight to the type's severity, then clamps the total to [0, lowest cap]. For
	 * example, 7 plus -2 with a cap of 1 gives 1. An empty array clamps the base severity to [0,
	 * 10].
	 */
	public static double combineSeverity(VulnerabilityType type, Score[] scores) {
		double totalSeverity = type.getSeverity();
		double minCap = 10;
		for (Score score : scores) {
			totalSeverity += score.getWeight();
			if (score.getCap() < minCap)
				minCap = score.getCap();
		}
		return Math.max(Math.min(totalSeverity, minCap), 0);
	}
}
