package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.commons.analyzers.Cookie;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports cookies set without a SameSite attribute and, when patching, sets it to Lax.
 */
public class SameSiteCookieAnalyzer extends CookieAnalyzer {

    public SameSiteCookieAnalyzer() {
        super(VulnerabilityType.COOKIE_SAME_SITE_MISSING);
    }

    @Override
    protected boolean isProtected(Cookie cookie) {
        return cookie.getSameSite() != Cookie.SameSitePolicy.NONE;
    }

    @Override
    protected void protectCookie(Cookie cookie) {
        cookie.setSameSite(Cookie.SameSitePolicy.LAX);
    }
}
