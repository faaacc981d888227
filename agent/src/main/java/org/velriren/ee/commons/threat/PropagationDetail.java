/*
 * Holds a tainted value with its int identity, object type and stack. The stack array reference is
 * stored and returned as given, so the caller and the holder share one array.
 */
package org.velriren.ee.commons.threat;

public class PropagationDetail {

	StackTraceElement[] stack;
	Class<?> objectType;
	String taintedValue;
	int identity;

	public PropagationDetail(String taintedValue, int identity,
			Class<?> objectType, StackTraceElement[] stack) {
		super();
		this.taintedValue = taintedValue;
		this.identity = identity;
		this.objectType = objectType;
		this.stack = stack;
	}

	public StackTraceElement[] getStack() {
		return stack;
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
