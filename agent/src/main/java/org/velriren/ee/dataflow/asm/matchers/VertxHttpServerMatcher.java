package org.velriren.ee.dataflow.asm.matchers;

import lib.org.objectweb.asm.Opcodes;

import org.velriren.ee.dataflow.asm.aspects.source.VertxHttpServerAspect;

/**
 * Redirects the reactivex vert.x HttpServer requestHandler call to
 * VertxHttpServerAspect.rxrequestHandler.
 */
public class VertxHttpServerMatcher extends MethodMatcher {

    private static final String VERTX_NAME = internalName(VertxHttpServerAspect.class);
    private static final String RX_SERVER = "io/vertx/reactivex/core/http/HttpServer";

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        if (name.equals("requestHandler")
                && desc.equals("(Lio/vertx/core/Handler;)L" + RX_SERVER + ";")) {
            // As for the core HttpServer, the aspect works on Object; the CHECKCAST gives the
            // caller back the reactivex HttpServer type.
            if (match(context, VERTX_NAME, "rxrequestHandler", owner, desc,
                    "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", isInterface)) {
                context.visitor.visitTypeInsn(Opcodes.CHECKCAST, RX_SERVER);
                return true;
            }
        }
        return false;
    }
}
