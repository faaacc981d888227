/*
 * Callbacks a response wrapper invokes on header, cookie and redirect events; value-returning
 * methods give back the value the wrapper should use in place of the one passed in.
 */
package org.velriren.ee.commons.analyzers.http;

import org.velriren.ee.commons.analyzers.Cookie;

public interface ResponseCallbacks {

    void removeRequestContext(String method);

    Cookie addCookie(Cookie cookie);

    String sendRedirect(String redirectLocation);

    String setHeader(String name, String value);

    long setDateHeader(String name, long date);

    int setIntHeader(String name, int value);

    String encodeUrl(String value);

    void fixCSPHeader(boolean fixed);

}
