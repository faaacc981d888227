/*
 * Emits a static call to the rule's aspect method into the visited method, with the callbacks'
 * before and after hooks around it, and always lets the chain continue.
 */
package org.velriren.ee.dataflow.asm.core.checks;

import org.velriren.ee.dataflow.asm.matchers.MatchRule;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;
import lib.org.objectweb.asm.Opcodes;

public class InvokeEmitter implements InstrumentationCheck {
	@Override
	public boolean check(Callbacks callbacks, MethodContext methodContext, MatchRule rule) {
		if(callbacks.before != null) {
			callbacks.before.run();
		}

		methodContext.visitor.visitMethodInsn(
				Opcodes.INVOKESTATIC, 
				rule.owner, 
				rule.methodName, 
				rule.invokeDescriptor,
				false);

		if(callbacks.after != null) {
			callbacks.after.run();
		}
		return true;
	}
	
}
