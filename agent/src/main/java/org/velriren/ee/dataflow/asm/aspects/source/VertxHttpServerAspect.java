/*
 * Swaps a Vert.x HTTP server's request handler for the one built by an optional registered
 * creator, then installs it by calling requestHandler reflectively. Both public entry points share
 * installHandler and differ only in the server type name used for the method lookup. Classes are
 * resolved through the current thread's context class loader, without initializing them.
 */
package org.velriren.ee.dataflow.asm.aspects.source;

import org.velriren.ee.commons.function.BiFunction;

public class VertxHttpServerAspect {

    private static BiFunction<Object, Object, Object> routeCreator;

    public static void registerRouteCreator(   BiFunction<Object,Object,Object> creator) {
        routeCreator = creator;
    }

    public static <T> T requestHandler(T server, Object handler) {
        return installHandler(server, handler, "io.vertx.core.http.HttpServer");
    }

    public static <T> T rxrequestHandler(T server, Object handler) {
        return installHandler(server, handler, "io.vertx.reactivex.core.http.HttpServer");
    }

    private static <T> T installHandler(T server,Object handler, String serverClass) {
        Object targetHandler = handler;
        // With no creator registered, the original handler is installed unchanged.
        if (routeCreator != null) {
            targetHandler = routeCreator.apply(server, handler);
        }
        try {
            Class<?> httpServerClass = Class.forName(serverClass, false,
                    Thread.currentThread().getContextClassLoader());
            Class<?> handlerClass = Class.forName("io.vertx.core.Handler", false,
                    Thread.currentThread().getContextClassLoader());
            @SuppressWarnings("unchecked")
            T res = (T) httpServerClass.getMethod("requestHandler", handlerClass)
                    .invoke(server, targetHandler);
            return res;
        }
        catch (Exception e) {
            // Lookup or invocation failures, such as a Vert.x class that cannot be found, are
            // rethrown unchecked with the cause kept.
            throw new RuntimeException("Error installing Vert.x server", e);
        }
    }

}
