/*
 * Rewrites the public logging methods of a class (trace, debug, info, warn, error, fatal, the
 * java.util.logging level names and log). Each is wrapped in a CallbackAdviceAdapter bound to the
 * owner class, with one Object.class entry per parameter. A method with any int parameter is left
 * alone and noted at debug level. LogInstrumenter creates this visitor with itself as the owner.
 */
package org.velriren.ee.agent.core.analyzers.logging;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.slf4j.Logger;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class LogMethodVisitor extends ClassVisitor {

	private static final Logger LOGGER = VulnerabilityType.LOG_INJECTION.getLogger();

	private static final List<String> LOG_METHOD_NAMES =
			Arrays.asList("trace", "debug", "info", "warn", "error", "fatal", "severe", "warning",
					"finer", "fine", "finest", "config", "log");


	/**
	 * The class handed to CallbackAdviceAdapter as the callback owner.
	 */
	private final Class<?> owner;

	/**
	 * Used only in the debug message for skipped methods.
	 */
	private final String className;

	public LogMethodVisitor(String className, ClassVisitor cv, Class<?> owner) {
		super(DataflowProxy.API, cv);
		this.className = className;
		this.owner = owner;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                     String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		// Non-public methods are never wrapped, even when their name matches.
		if (Modifier.isPublic(access)) {
			if (LOG_METHOD_NAMES.contains(name)) {

				// For example, info with descriptor (Ljava/lang/String;Ljava/lang/Object;)V gives
				// classes {Object.class, Object.class}. A descriptor such as
				// (ILjava/lang/String;)V returns the plain visitor at the first parameter.
				Type[] argTypes = Type.getArgumentTypes(desc);
				/*
				 * Prepare discrete Object.class classes to use for instrumentation
				 */
				Class<?>[] classes = new Class<?>[argTypes.length];

				for (int c = 0; c < argTypes.length; c++) {
					/*
						Cannot instrument [int level]
					 */
					if (argTypes[c].equals(Type.INT_TYPE)) {
						LOGGER.debug(className + " logging Method:" + name + " desc:" + desc +
								" not instrumented");
						return mv;
					}
					classes[c] = Object.class;
				}

				mv = new CallbackAdviceAdapter(mv, access, name, desc, owner, classes);
			}
		}

		return mv;
	}
}
