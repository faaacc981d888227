/*
 * Turns the ORDER BY check of a tainted string into a Score. A zero result yields the shared
 * neutral score, and any other result yields a new score weighted by that value.
 */
package org.velriren.ee.agent.core.analyzers.input;

import org.velriren.ee.agent.core.analyzers.scoring.MutableScore;
import org.velriren.ee.agent.core.analyzers.scoring.Score;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.sqlinjection.OrderByChecker;

/**
 * Computes the score of a TaintedObject
 */
public class TaintScoreFactory {
	
	/**
	 * Shared across calls, so it must never be passed to withWeight or withCap.
	 */
	private static final Score defaultScore = new MutableScore();

	private TaintScoreFactory() {
	}

	public static void initialize() {
		OrderByChecker.clearCache();
	}

	public static Score scoreFor(TaintedObject<String> taintedObject) {
		int score = OrderByChecker.checkOrderBy(taintedObject);
		if (score == 0)
			return defaultScore;
		else
			return new MutableScore().withWeight(score);
	}
}
