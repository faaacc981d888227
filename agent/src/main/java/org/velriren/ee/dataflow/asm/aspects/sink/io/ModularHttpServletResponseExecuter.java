/*
 * Contract for the per-class-loader response handlers used by HttpServletResponseAspect. Each
 * method receives the response object as target, together with the original call's arguments.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import org.velriren.ee.commons.analyzers.HttpRequest;

public interface ModularHttpServletResponseExecuter {

    /**
     * HttpServletResponseAspect calls this right after loading, before any other method.
     */
    void setHttpRequestContainer(HttpRequest request);

    void setHeader(Object target, String arg2, String arg3);

    void setDateHeader(Object target, String arg2, long arg3);

    void setIntHeader(Object target, String arg2, int arg3);

    void addHeader(Object target, String arg2, String arg3);

    void addIntHeader(Object target, String arg2, int arg3);

    void addDateHeader(Object target, String arg2, long arg3);

    void addCookie(Object target, Object cookie);

    void sendRedirect(Object target, String arg2);
}
