package org.velriren.ee.agent.core.analyzers.instrument;

import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.AdviceAdapter;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.deserialization.hooks.DetectionReporter;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Passes the instrumented {@link ProcessBuilder} instance to the {@link DetectionReporter} hook method on method
 * entry.
 */
public class ProcessStartAdvice extends AdviceAdapter {

	/**
	 * Owner type for the static hook call emitted at method entry.
	 */
	static final Type HOOK_TYPE = Type.getType(DetectionReporter.class);

	/**
	 * Constructor
	 *
	 * @param mv the MethodVisitor to delegate to
	 * @param access the method access modifiers
	 * @param name the method name
	 * @param desc the method descriptor
	 * @param hook the class whose methods will be called
	 */
	public ProcessStartAdvice(MethodVisitor mv, int access, String name, String desc, Class<?> hook) {
		// The hook parameter is not kept, so the call always targets DetectionReporter.
		super(DataflowProxy.API, mv, access, name, desc);
	}

	@Override
	protected void onMethodEnter() {

		// Pushes the receiver as the hook's only argument. This is valid only for instance
		// methods.
		loadThis();

		// Looks up a static void DetectionReporter method taking a ProcessBuilder.
		java.lang.reflect.Method classMethod = ClassLoaderUtils
				.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE, DetectionReporter.class,
						ProcessBuilder.class);
		invokeStatic(HOOK_TYPE, Method.getMethod(classMethod));
	}
}
