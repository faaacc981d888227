/*
 * Marks that a Content-Security-Policy header was seen by setting the httpOnlyFlag inherited from
 * SessionCookieState. Names are matched in lower case against the CSP header names and the
 * report-only header.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.StringUtils;

public class CspHeaderState extends SessionCookieState {
    /**
     * CspPolicyValidator also uses this list to decide which headers carry a policy to parse; the
     * report-only name is kept apart from it.
     */
    static final String[] CSP_HEADER_NAMES = { "content-security-policy", "x-content-security-policy", "x-webkit-csp" };

    static final String CSP_REPORT_ONLY_HEADER = "content-security-policy-report-only";

    public void checkHeader(String name, String value) {
        if (!httpOnlyFlag) {
            markIfCspHeader(name);
            if (CSP_REPORT_ONLY_HEADER.equalsIgnoreCase(name)) {
                // The report-only header also counts as a CSP header
                httpOnlyFlag = true;
            }

        }
    }

    /**
     * Only the second argument is examined; the other two are ignored.
     */
    protected void checkHeaderValue(String name, String value, String metaTagValue) {
        markIfCspHeader(value);
    }

    private void markIfCspHeader(String value) {
        if (StringUtils.inList(CSP_HEADER_NAMES, value.toLowerCase())) {
            httpOnlyFlag = true;
        }
    }
}
