package org.velriren.ee.dataflow.asm.core.checks.spot;

/**
 * Declaration order is the ranking used by raiseStatus. Reordering the constants changes which
 * status transitions happen.
 */
public enum SpotStatus {
	//OutOfScope is initial status for spots that not detected
	OUT_OF_SCOPE,
	//Unused is set for calls inside a request that do not change tainted collection
	UNUSED,
	//Propagation is detected when spot changes tainted collection
	PROPAGATION, 
	//Vulnerable is set when a non-propagation aspect is declared at the spot
	VULNERABLE;
	
	public static SpotStatus[] copyValues() {
		return values().clone();
	}
	
	public static SpotStatus fromName(String s) {
		return Enum.valueOf(SpotStatus.class, s);
	}
}
