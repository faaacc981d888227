/*
 * Runs the checks in a fixed order and calls none after the first that returns false, so ignore
 * filtering happens before usage recording and emitting. TraceEmitter is added, ahead of
 * InvokeEmitter, only when the LOG_CALLS setting contains "FAST".
 */
package org.velriren.ee.dataflow.asm.core.checks;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.dataflow.asm.matchers.MatchRule;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;

public class CheckChain implements InstrumentationCheck {
	List<InstrumentationCheck> checks = new ArrayList<InstrumentationCheck>();
	public CheckChain() {
		checks.add(new AspectIgnoreCheck());
		checks.add(new AspectUsageCheck());
		if(ConfigProperty.LOG_CALLS.getValue().contains("FAST")) {
			checks.add(new TraceEmitter());
		}
		checks.add(new InvokeEmitter());			
	}

	public boolean check(Callbacks callbacks, MethodContext methodContext, MatchRule rule){
		boolean emitInvoke = true;
		for(InstrumentationCheck check: checks) {
			if(emitInvoke) {
				emitInvoke &= check.check(callbacks, methodContext, rule);
			}
		}
		return emitInvoke;
	}
}
