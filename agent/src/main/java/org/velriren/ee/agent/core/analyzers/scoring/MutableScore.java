/*
 * Score holding a weight, starting at 0, and a cap, starting at 10.
 */
package org.velriren.ee.agent.core.analyzers.scoring;

/**
 * Score that can be updated
 */
public class MutableScore implements Score {
	
	double weight, cap;
	
	static final Score DEFAULT = new MutableScore();
	
	public MutableScore() {
		weight = 0;
		cap = 10;
	}
	
	/**
	 * Changes this instance and returns it, so shared instances such as DEFAULT must not be
	 * modified.
	 */
	public MutableScore withWeight(double newWeight) {
		weight = newWeight;
		return this;
	}
	
	public MutableScore withCap(double newCap) {
		cap = newCap;
		return this;
	}
	
	@Override
	public double getCap() {
		return cap;
	}

	@Override
	public double getWeight() {
		return weight;
	}

}
