package org.velriren.ee.agent.core.analyzers.instrument;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.dataflow.asm.sources.MethodAdviceAdapter;

/**
 * Add instrumented advice for the specified method and invoke exit method when method ends
 */
public class MethodHookAdapter extends MethodAdviceAdapter {

	Method exitMethod;

	private final int argCount;

	/**
	 * The enter hook receives the first N arguments of the instrumented method, where N is its own
	 * parameter count. Those leading argument types must match its parameters.
	 */
	public MethodHookAdapter(MethodVisitor mv, int access, String name, String desc, Type owner, Method onEnter,
			Method onExit) {

		super(mv, access, name, desc, owner, onEnter);

		exitMethod = onExit;
		argCount = onEnter.getArgumentTypes().length;
	}

	@Override
	protected void onMethodEnter() {

		// push arguments onto stack
		for (int i = 0; i < argCount; i++) {
			loadArg(i);
		}

		// call advice with arguments
		invokeAdvice();
	}

	@Override
	protected void onMethodExit(int opcode) {
		// No arguments are pushed, so the exit hook must take none. It runs before every exit,
		// including exits by throw.
		invokeStatic(hostType, exitMethod);
		super.onMethodExit(opcode);
	}
}
