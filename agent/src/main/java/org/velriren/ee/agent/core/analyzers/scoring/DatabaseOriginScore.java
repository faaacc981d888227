/*
 * Gives tainted data that came from the database a shared score of weight -2, which
 * ScoreCalculator.combineSeverity adds to the vulnerability's severity. A null object or any other
 * origin gets the neutral default.
 */
package org.velriren.ee.agent.core.analyzers.scoring;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * Calculates the influence of database-sourced data
 */
public class DatabaseOriginScore extends MutableScore {
	
	public static final int databaseOriginValue = -2;
	
	private static final Score databaseScore = new MutableScore().withWeight(databaseOriginValue);
	
	public static Score scoreOf(TaintedObject<?> taintedObject) {
		boolean isFromDatabase = taintedObject != null 
								&& taintedObject.getVulnerabilityOrigin() == VulnerabilityOrigin.DATABASE;
		
		return isFromDatabase ? databaseScore : DEFAULT;
	}
}
