package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.source.VertxHttpServerAspect;

/**
 * Redirects vert.x HttpServer requestHandler calls to VertxHttpServerAspect.
 */
public class VertxHttpServerHooks extends MethodMatcher {

	private static final String vertxAspectClass = toInternalName(VertxHttpServerAspect.class.getName());

	/** HttpServer requestHandler called and redirects to an aspect method.
	 *
	 * @param context method being analyzed
	 * @param opcode instruction opcode
	 * @param owner method owner
	 * @param name method name
	 * @param desc method descriptor
	 * @param external hooks in external ASM
	 * @return boolean
	 */
	public static boolean hookRequestHandler(MethodContext context, int opcode, String owner, String name, String desc,
			boolean external) {
		// requestHandler:
		if (name.equals("requestHandler")
				&& desc.equalsIgnoreCase("(Lio/vertx/core/Handler;)Lio/vertx/core/http/HttpServer;")) {

			// The aspect signature uses Object throughout. The CHECKCAST restores the HttpServer
			// type that the calling code needs in order to pass verification.
			if (match(context, vertxAspectClass, name, owner, desc,
					"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", external)) {

				context.visitor.visitTypeInsn(Opcodes.CHECKCAST, "io/vertx/core/http/HttpServer");
				return true;
			}
		}

		return false;
	}

}
