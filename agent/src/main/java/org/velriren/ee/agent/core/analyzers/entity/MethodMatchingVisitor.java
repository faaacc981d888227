package org.velriren.ee.agent.core.analyzers.entity;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.AdviceAdapter;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.MethodAdviceAdapter;

/**
 * ClassVisitor that matches the name (and optionally description) of a given method and inserts
 * advice calls into a followup method visitor. <br>
 * Subclasses can override instrumentAdvice to put their own arguments in the stack.
 */
public class MethodMatchingVisitor extends ClassVisitor {

	String methodName;
	String methodDesc;
	Method method;
	private final Class<?> hookClass;

	/**
	 * A null targetMethodDesc makes every overload with the matching name instrumented.
	 */
	public MethodMatchingVisitor(ClassVisitor cv, String targetMethodName, String targetMethodDesc,
			Class<?> hookCls, java.lang.reflect.Method hookMethod) {
		super(DataflowProxy.API, cv);
		this.methodName = targetMethodName;
		methodDesc = targetMethodDesc;
		hookClass = hookCls;
		// The ASM Method takes its name and descriptor from the reflected hook method.
		method = Method.getMethod(hookMethod);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (methodName.equals(name) && (methodDesc == null || methodDesc.equals(desc))) {
			mv = createHookAdapter(mv, access, name, desc);
		}

		return mv;
	}

	/**
	 * Creates the method visitor that will call the advice static method on exit of the matched method.
	 *
	 * @param mv the parent MethodVisitor that will receive the instrumented calls.
	 * @param access the method access modifiers
	 * @param name the matched method name
	 * @param desc the matches method descriptor
	 * @return the advice adapter for the matched method
	 */
	protected final MethodVisitor createHookAdapter(MethodVisitor mv, int access, String name, String desc) {
		return new HookAdapter(mv, access, name, desc, hookClass, method);
	}

	/**
	 * Calls the hook after the matched method completes normally.
	 */
	private class HookAdapter extends MethodAdviceAdapter {

		public HookAdapter(MethodVisitor mv, int access, String name, String desc, Class<?> hook, Method method) {
			super(mv, access, name, desc, Type.getType(hook), method);
		}

		@Override
		protected void onMethodExit(int opcode) {
			// Thrown exits are skipped, so the hook only sees normal returns. At this point any
			// return value is on top of the stack, where instrumentAdvice can duplicate it.
			if (opcode != ATHROW) {
				instrumentAdvice(this);
				invokeAdvice();
			}
			super.onMethodExit(opcode);
		}
	}

	/**
	 * Invoked just before the advice is invoked, so its args are on the stack. Overridable to add arguments to the
	 * stack.
	 *
	 * @param adapter the adapter to which instructions will be added.
	 */
	protected void instrumentAdvice(AdviceAdapter adapter) {
	}
}
