package org.velriren.ee.agent.core.analyzers.http;

import java.util.List;

import org.velriren.ee.commons.analyzers.Cookie;
import org.velriren.ee.commons.analyzers.CookieUtil;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * <p>
 * Abstract HttpCookieAnalyzer class.
 * </p>
 *
 */
public abstract class CookieAnalyzer extends HttpBaseAnalyzer {
    
    Function<Cookie, Cookie> cookieProcessor = cookie -> {
       protectCookie(cookie);
       return cookie;
   };

    /**
     * Constructor.
     *
     * @param vulnerabilityType The vulnerability type
     */
    protected CookieAnalyzer(VulnerabilityType vulnerabilityType) {
        super(vulnerabilityType);
    }

    /** {@inheritDoc} */
    @Override
    public String onHeaderSet(final Context context, final String name, final String value) {
        if (CookieUtil.isSetCookieHeader(name)) {
            List<Cookie> cookies = CookieUtil.parseSetCookieHeader(value);
              boolean changed = false;
              for (Cookie cookie : cookies) {
                  onCookieAdded(context, cookie);
                  changed |= cookie.isModified();
              }
              if (changed) { //rebuild the header value
                  final StringBuilder cookieBuffer = new StringBuilder();
                  for (Cookie cookie : cookies) {
                      if (cookieBuffer.length() != 0) {
                          cookieBuffer.append(',');
                      }
                      cookieBuffer.append(cookie.toString());
                  }
                  return cookieBuffer.toString();
              }
        }
        return value;
    }
    
    /**
     * {@inheritDoc} Handles cookies that are not already protected.
     */
    @Override
    public Cookie onCookieAdded(final Context context, final Cookie cookie) {
        if (!isProtected(cookie)) {
            runSafely(() -> {
                        final String name = cookie.getName();
                        reporter.record(name, "Name:" + name + " value:" + cookie.getValue());
                    }, cookie, cookieProcessor);
        }
        return cookie;
    }

    /**
     * Returns the recommended {@link ProtectionType}. {@inheritDoc}
     */
    @Override
    public ProtectionType canBlock() {
        return ProtectionType.PATCH;
    }

    /**
     * Tests whether the cookie has been protected.
     *
     * @param cookie the cookie
     * @return true if this cookie is already protected
     */
    protected abstract boolean isProtected(final Cookie cookie);

    /**
     * Protects a cookie in place.
     *
     * @param cookie the cookie
     */
    protected abstract void protectCookie(final Cookie cookie);

}
