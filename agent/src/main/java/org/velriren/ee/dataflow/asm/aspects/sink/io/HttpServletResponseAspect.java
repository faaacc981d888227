/*
 * Routes each servlet response header, cookie and redirect call to a
 * ModularHttpServletResponseExecuter, passing the response object through as the target. The
 * executer is chosen by the class loader of the response object's class. Executers are created
 * lazily for each loader and kept in a shared static map for later calls.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;
import org.velriren.ee.dataflow.asm.aspects.source.HttpServletRequestAspect;

public class HttpServletResponseAspect extends DataFlowTools {

    /**
     * {@link ModularHttpServletResponseExecuter} instances registered by classloader
     */
    static Map<ClassLoader, ModularHttpServletResponseExecuter> executersByLoader = new HashMap<ClassLoader, ModularHttpServletResponseExecuter>();

    public static void setHeader(final Object arg1, final String arg2, final String arg3) {
        getExecuter(arg1).setHeader(arg1, arg2, arg3);
    }

    public static void addHeader(final Object arg1, final String arg2, final String arg3) {
        getExecuter(arg1).addHeader(arg1, arg2, arg3);
    }

    public static void setDateHeader(final Object arg1, final String arg2, final long arg3) {
        getExecuter(arg1).setDateHeader(arg1, arg2, arg3);
    }

    public static void setIntHeader(final Object arg1, final String arg2, final int arg3) {
        getExecuter(arg1).setIntHeader(arg1, arg2, arg3);
    }

    public static void addIntHeader(final Object arg1, final String arg2, final int arg3) {
        getExecuter(arg1).addIntHeader(arg1, arg2, arg3);

    }

    public static void addDateHeader(final Object arg1, final String arg2, final long arg3) {
        getExecuter(arg1).addDateHeader(arg1, arg2, arg3);
    }

    public static void addCookie(final Object arg1, final Object cookie) {
        getExecuter(arg1).addCookie(arg1, cookie);
    }

    public static void sendRedirect(final Object arg1, final String arg2) {
        getExecuter(arg1).sendRedirect(arg1, arg2);
    }

    /**
     * Return corresponding {@link ModularHttpServletResponseExecuter}
     */
    private static synchronized ModularHttpServletResponseExecuter getExecuter(Object arg) {
        // The method is synchronized because the HashMap is shared across threads. A null arg
        // fails here with NullPointerException before any lookup.
        ClassLoader loader = arg.getClass().getClassLoader();
        ModularHttpServletResponseExecuter executer = executersByLoader.get(loader);
        if (executer == null) {
            // On first use for a loader, the implementation is loaded through that loader. It is
            // then given the request container that HttpServletRequestAspect holds for the same
            // loader. Only after that is it cached, so an executer put into the map here already
            // has its request container.
            executer = (ModularHttpServletResponseExecuter) loadImplementation(ModularHttpServletResponseExecuter.class, loader);
            executer.setHttpRequestContainer(HttpServletRequestAspect.getRequest(loader));
            executersByLoader.put(loader, executer);
        }
        return executer;
    }
}
