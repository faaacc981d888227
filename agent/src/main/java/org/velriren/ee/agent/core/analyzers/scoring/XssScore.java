/*
 * Lowers the weight by 2 for tainted objects carrying the XSS secure mark, returning one shared
 * score. Null or unmarked objects get the neutral default of weight 0 and cap 10.
 */
package org.velriren.ee.agent.core.analyzers.scoring;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;

/**
 * Lowers the weight of data carrying the XSS secure mark
 */
public class XssScore {
	
	public static final int xssValue = -2;
	
	private static final Score xssScore = new MutableScore().withWeight(-2);
	
	public static Score scoreOf(TaintedObject<?> taintedObject) {
		boolean isXss = taintedObject != null && taintedObject.getSecureMarks().contains(SecureMark.XSS);
		
		return isXss ? xssScore : MutableScore.DEFAULT;
	}
}
