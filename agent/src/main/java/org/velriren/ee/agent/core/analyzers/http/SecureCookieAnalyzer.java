package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.commons.analyzers.Cookie;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports cookies set without the Secure flag and, when patching, adds the flag.
 */
public class SecureCookieAnalyzer extends CookieAnalyzer {

    public SecureCookieAnalyzer() {
        super(VulnerabilityType.COOKIE_NOT_SECURE);
    }

    @Override
    protected boolean isProtected(Cookie cookie) {
        return cookie.isSecure();
    }

    @Override
    protected void protectCookie(Cookie cookie) {
        cookie.setSecure(true);
    }
}
