/*
 * Routes each intercepted HttpServletRequest call to an executer chosen by the class loader of the
 * request object, and returns whatever that executer produces. The executers map is the shared
 * state: InternalMethods.executerFor fills it lazily under one class-wide lock, while getRequest
 * only reads it. Every advice passes the request object and its arguments through unchanged, so
 * the behaviour of each call lies in the executer loaded for that loader.
 */
package org.velriren.ee.dataflow.asm.aspects.source;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**.
 * <p>
 * Own name tainting advices for HttpServletRequest related methods.
 * </p>
 */
public class ServletRequestAspect extends DataFlowTools {

    /**
     * The key is the class loader of the request class, so each loader gets its own executer built
     * against its own servlet API classes.
     */
    static Map<ClassLoader, ModularHttpServletRequestExecuter> executers = Collections.synchronizedMap(new HashMap<ClassLoader, ModularHttpServletRequestExecuter>());

    /**
     * Unlike the advices, this lookup never creates an executer. A null loader is a valid key,
     * because HashMap accepts null keys, so request classes loaded by the bootstrap loader share a
     * single entry.
     */
    public static HttpRequest getRequest(final ClassLoader classLoader) {
        final ModularHttpServletRequestExecuter executer = executers.get(classLoader);
        // This is null until a request from this class loader has passed through one of the
        // advices.
        return executer != null ? executer.getHttpRequestContainer() : null;
    }

    public static String getParameter(final Object httpsReq, final String parameterName) {
        // Every advice resolves the executer from the request's class loader. The first call for a
        // loader creates and caches it.
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        // The executer receives the original request object, so it can call the real servlet
        // method on it.
        return executer.getParameter(httpsReq, parameterName);
    }

    public static String[] getParameterValues(final Object httpsReq, final String parameterName) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getParameterValues(httpsReq, parameterName);
    }

    public static Enumeration<String> getParameterNames(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getParameterNames(httpsReq);
    }

    public static Map<String, String[]> getParameterMap(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getParameterMap(httpsReq);
    }

    public static String getContentType(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getContentType(httpsReq);
    }

    public static Enumeration<String> getHeaderNames(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getHeaderNames(httpsReq);
    }

    public static String getHeader(final Object httpsReq, final String name) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getHeader(httpsReq, name);
    }

    public static Enumeration<String> getHeaders(final Object httpsReq, final String name) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getHeaders(httpsReq, name);
    }

    /**
     * The executer's return value is discarded, matching the void servlet method.
     */
    public static void setAttribute(final Object httpsReq, final String name, final Object value) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        executer.setAttribute(httpsReq, name, value);
    }

    public static String getQueryString(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getQueryString(httpsReq);
    }

    public static String getRequestURI(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getRequestURI(httpsReq);
    }

    /**
     * The element type is left to the caller, so this class compiles without naming any Cookie
     * class.
     */
    public static <T> T[] getCookies(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getCookies(httpsReq);
    }

    public static String getPathInfo(final Object httpsReq) {
        final ModularHttpServletRequestExecuter executer = InternalMethods.executerFor(httpsReq);
        return executer.getPathInfo(httpsReq);
    }

    /**
     * Resolves and caches the executer for the class loader of the request.
     */
    static class InternalMethods {

        /**
         * The static synchronized modifier locks InternalMethods.class, so two first requests from
         * the same loader cannot both build an executer. The map's own lock, used by getRequest,
         * is a separate lock.
         */
        static synchronized ModularHttpServletRequestExecuter executerFor(final Object httpsReq) {
            // A null request fails here with a NullPointerException before any lookup.
            final ClassLoader classLoader = httpsReq.getClass().getClassLoader();
            ModularHttpServletRequestExecuter executer = ServletRequestAspect.executers.get(classLoader);
            if (executer == null) {
                // Creation happens at most once per loader while this lock is held; later calls
                // for that loader return the cached instance.
                executer = (ModularHttpServletRequestExecuter) ServletRequestAspect.loadImplementation(ModularHttpServletRequestExecuter.class, classLoader);
                // The container is attached before caching, so a cached executer always has one.
                executer.setHttpRequestContainer((HttpRequest) ServletRequestAspect.instantiateModule("org.velriren.ee.dataflow.asm.aspects.source.HttpRequestAdapter", classLoader));
                // Because put comes last, getRequest, reading without this lock, sees either no
                // entry or an executer whose container is already set.
                ServletRequestAspect.executers.put(classLoader, executer);
            }
            return executer;
        }
    }
}
