/*
 * Contract for one chain step; returning false stops later steps in CheckChain.
 */
package org.velriren.ee.dataflow.asm.core.checks;

import org.velriren.ee.dataflow.asm.matchers.MatchRule;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;

public interface InstrumentationCheck {
	public boolean check(Callbacks callbacks,  MethodContext methodContext, MatchRule rule);
}
