package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.commons.analyzers.Cookie;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports cookies set without the HttpOnly flag and, when patching, adds the flag.
 */
public class HttpOnlyCookieAnalyzer extends CookieAnalyzer {

    public HttpOnlyCookieAnalyzer() {
        super(VulnerabilityType.COOKIE_NOT_HTTP_ONLY);
    }

    @Override
    protected boolean isProtected(Cookie cookie) {
        return cookie.isHttpOnly();
    }

    @Override
    protected void protectCookie(Cookie cookie) {
        cookie.setHttpOnly(true);
    }
}
