/*
 * Weaves Spring message handlers so that DeserializationMonitor hooks are attached to each
 * handleMessage(Message) method, while every other method passes through unchanged. As a
 * ClassVisitor in a chain, it forwards each method to the next visitor and wraps only matching
 * methods in a MethodHookAdapter.
 */
package org.velriren.ee.agent.core.analyzers.messaging;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.instrument.MethodHookAdapter;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.ClassLoaderUtils;

public class HandleMessageVisitor extends ClassVisitor {

	public HandleMessageVisitor(ClassVisitor cv) {
		// DataflowProxy.API is the ASM API level this visitor is built with.
		super(DataflowProxy.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {

		// The downstream visitor is fetched first, so the hook adapter wraps it and hooked methods
		// still reach cv.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		// Only Spring's handleMessage(Message) returning void is hooked.
		if ("handleMessage".equals(name) &&
				"(Lorg/springframework/messaging/Message;)V".equals(desc)) {

			// Hooks are the static void method taking one Object, recordDeserialization, and the
			// no-argument one, stopMonitoring.
			mv = new MethodHookAdapter(
					mv,
					access,
					name,
					desc,
					Type.getType(DeserializationMonitor.class),
					Method.getMethod(ClassLoaderUtils
							.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE,
									DeserializationMonitor.class, Object.class)),
					Method.getMethod(ClassLoaderUtils
							.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE, DeserializationMonitor.class, new Class<?>[0]))
			);
		}
		return mv;
	}
}
