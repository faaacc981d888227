package org.velriren.ee.agent.core.analyzers.scoring;

/**
 * Contract for a risk score. Clients will generate scores for a particular
 * object, aggregating them together in order to determine a risk level.
 */
public interface Score {
	
	/**
	 * Indicates the amount of score influence that this component has
	 * in the parent score
	 */
	double getWeight();
	
	/**
	 * Sets an upper limit to the score of the parent score calculation
	 */
	double getCap();
}
