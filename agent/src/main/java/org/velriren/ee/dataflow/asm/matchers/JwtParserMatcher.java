/*
 * Within DefaultJwtParser.parse, routes every constructor call through JwtParserAspect.init
 * together with parse's first argument.
 */
package org.velriren.ee.dataflow.asm.matchers;

import static lib.org.objectweb.asm.Opcodes.ALOAD;

import org.velriren.ee.dataflow.asm.aspects.propagation.JwtParserAspect;
import org.velriren.ee.dataflow.asm.core.checks.Callbacks;

public class JwtParserMatcher extends MethodMatcher {

	/**
	 * Public internal name of the aspect, built by replacing dots with slashes.
	 */
	public static final String JWT_PARSER_NAME = JwtParserAspect.class.getName().replace(".", "/");

	/**
	 * Key for the enclosing method, tested through context.matchesAny.
	 */
	private static MethodContext.MethodKey PARSE_REF = new MethodContext.MethodKey("io/jsonwebtoken/impl/DefaultJwtParser", "parse");
		
	public static boolean matches(final MethodContext context, final int opcode, final String owner, final String name, final String desc,
			final boolean isInterface) {
		// constructor calls inside DefaultJwtParser.parse are passed to JwtParserAspect.init
		if (context.matchesAny(PARSE_REF) && name.equals(INIT_NAME)) {
			return matchWithAction(Callbacks.of(new Runnable() {
				@Override
				public void run() {
					// Re-emits the constructor first, then loads the argument. The aspect's
					// (Object, String)Object therefore sees the constructed value and the parse
					// input, with isInterface passed as false.
					context.visitor.visitMethodInsn(opcode, owner, name, desc, isInterface);
					context.visitor.visitVarInsn(ALOAD, 1); // first argument of parse
				}
			}), context, JWT_PARSER_NAME, "init", owner, desc, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
		}
		return false;
	}
}
