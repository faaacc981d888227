/*
 * Caps severity at 1 for tainted objects carrying the HDIV_PROTECTED mark. combineSeverity keeps
 * the lowest cap, so a type of severity 7 ends at 1. Null or unmarked objects get the neutral
 * default.
 */
package org.velriren.ee.agent.core.analyzers.scoring;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;

/**
 * Caps the score of objects carrying the HDIV_PROTECTED secure mark
 */
public class HdivProtectedScore {
	
	public static final int hdivValue = 1;
	
	private static final Score protectedScore = new MutableScore().withCap(hdivValue);
	
	public static Score scoreOf(TaintedObject<?> taintedObject) {
		boolean isHdivProtected = taintedObject != null 
								  && taintedObject.getSecureMarks().contains(SecureMark.HDIV_PROTECTED);
		
		return isHdivProtected ? protectedScore : MutableScore.DEFAULT;
	}
}
