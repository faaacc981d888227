/*
 * Rewrites bytecode of a visited class so that each public method named put with descriptor
 * (Object, Object) returning void is wrapped in a CallbackAdviceAdapter bound to
 * SessionTaintAnalyzer. Every other method keeps the visitor returned by the next visitor in the
 * chain.
 */
package org.velriren.ee.agent.core.analyzers.session;

import java.lang.reflect.Modifier;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class MapPutVisitor extends ClassVisitor {
	public MapPutVisitor(final ClassVisitor cv) {
		super(DataflowProxy.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
			final String[] exceptions) {
		MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
		if (Modifier.isPublic(access) && "put".equals(name) && "(Ljava/lang/Object;Ljava/lang/Object;)V".equals(desc)) {
			visitor = new CallbackAdviceAdapter(visitor, access, name, desc, SessionTaintAnalyzer.class, Object.class,
					Object.class);
		}
		return visitor;
	}
}
