/*
 * Passes every method through to the next visitor in the chain. A public setAttribute or putValue
 * that takes a String and an Object and returns void has that visitor wrapped in a
 * CallbackAdviceAdapter bound to SessionTaintAnalyzer, with String and Object as argument types.
 */
package org.velriren.ee.agent.core.analyzers.session;

import java.lang.reflect.Modifier;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

/**
 * Hooks into the public session attribute storing methods ({@code setAttribute}, {@code putValue}) of session
 * implementations.
 */
public class SessionAttributeVisitor extends ClassVisitor {

	public SessionAttributeVisitor(final ClassVisitor cv) {
		super(DataflowProxy.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
			final String[] exceptions) {
		MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
		// Name and descriptor must both match, so overloads with other parameter or return types
		// stay untouched.
		if (Modifier.isPublic(access)
				&& (("setAttribute".equals(name) && "(Ljava/lang/String;Ljava/lang/Object;)V".equals(desc))
						|| ("putValue".equals(name) && "(Ljava/lang/String;Ljava/lang/Object;)V"
							.equals(desc)))) {
			visitor = new CallbackAdviceAdapter(visitor, access, name, desc, SessionTaintAnalyzer.class, String.class,
					Object.class);
		}
		return visitor;
	}
}
