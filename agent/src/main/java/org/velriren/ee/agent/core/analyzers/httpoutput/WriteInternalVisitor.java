/*
 * Rewrites a class so that only its method writeInternal(Object, HttpOutputMessage) returning void
 * is wrapped in a CallbackAdviceAdapter tied to XssLogger with two Object parameters. Every other
 * method visitor passes through unchanged.
 */
package org.velriren.ee.agent.core.analyzers.httpoutput;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class WriteInternalVisitor extends ClassVisitor {

	public WriteInternalVisitor(ClassVisitor cv) {
		super(DataflowProxy.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		// The name and the full descriptor must both match, so an overload with other parameter
		// types keeps the plain visitor.
		if ("writeInternal".equals(name) &&
				"(Ljava/lang/Object;Lorg/springframework/http/HttpOutputMessage;)V".equals(desc)) {
			mv = new CallbackAdviceAdapter(mv, access, name, desc, XssLogger.class, Object.class, Object.class);
		}

		return mv;
	}
}
