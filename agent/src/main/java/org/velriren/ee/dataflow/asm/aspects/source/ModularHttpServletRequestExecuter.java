/*
 * Declares the request operations the agent calls through a loaded adapter: parameter, header,
 * URI, query string, path info and cookie reads, plus setAttribute. Every request argument is
 * typed Object, so callers compile without a servlet type and an implementation must accept
 * whatever request object it is given. The setter and getter pair carries an HttpRequest container
 * object.
 */
package org.velriren.ee.dataflow.asm.aspects.source;

import java.util.Enumeration;
import java.util.Map;

import org.velriren.ee.commons.analyzers.HttpRequest;

/**.
 * <p>
 * Internal interface implemented by the loaded adapters for Servlet HttpServletRequests.
 * </p>
 */
public interface ModularHttpServletRequestExecuter {
    String[] getParameterValues(final Object httpsReq, final String parameterName);

    String getParameter(final Object httpsReq, final String parameterName);

    String getContentType(final Object httpServletRequest);

    void setHttpRequestContainer(final HttpRequest httpRequestContainer);

    HttpRequest getHttpRequestContainer();

    Enumeration<String> getHeaderNames(final Object httpServletRequest);

    Enumeration<String> getHeaders(final Object httpServletRequest, final String name);

    String getHeader(final Object httpServletRequest, final String name);

    String getRequestURI(final Object httpServletRequest);

    void setAttribute(final Object httpServletRequest, final String name, final Object value);

    String getQueryString(final Object httpServletRequest);

    String getPathInfo(final Object httpServletRequest);

    Enumeration<String> getParameterNames(final Object httpServletRequest);

    Map<String, String[]> getParameterMap(final Object httpServletRequest);

    <T> T[] getCookies(final Object httpServletRequest);

}
