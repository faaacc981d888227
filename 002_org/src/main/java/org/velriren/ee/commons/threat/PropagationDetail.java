package org.velriren.ee.commons.threat;

/**
 * Plain holder; the stack array is stored and returned without copying, so callers share it.
 */
public class PropagationDetail {

	StackTraceElement[] stacks;
	Class<?> objectType;
	String taintedValue;
	int identity;

	public PropagationDetail(String taintedValue, int identity, Class<?> objectType, StackTraceElement[] stacks) {
		super();
		this.taintedValue = taintedValue;
		this.identity = identity;
		this.objectType = objectType;
		this.stacks = stacks;
	}

	public StackTraceElement[] getStack() {
		return stacks;
	}

	public Class<?> getObjectType() {
		return objectType;
	}

	public String getTaintedValue() {
		return taintedValue;
	}

	public int getIdentity() {
		return identity;
	}

}
