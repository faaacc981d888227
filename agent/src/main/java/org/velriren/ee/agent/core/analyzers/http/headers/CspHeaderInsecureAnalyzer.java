/*
 * Routes every response header and every META tag into a CspPolicyValidator kept per context,
 * which parses Content-Security-Policy text and judges whether the policy is secure. Headers are
 * passed on to the superclass after recording.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Checks whether the Content-Security-Policy that has been set is secure.
 */
public class CspHeaderInsecureAnalyzer extends MetaTagAnalyzer {
    public CspHeaderInsecureAnalyzer() {
        super(VulnerabilityType.CSP_HEADER_INSECURE);
    }

    @Override
    public String onHeaderSet(Context context, String name, String value) {
        ((CspPolicyValidator) getState(context)).applyHeader(name, value);
        return super.onHeaderSet(context, name, value);
    }

    /**
     * The second argument is the name compared with the CSP header names, and the third is the
     * policy text that gets parsed.
     */
    @Override
    protected void processMetaTag(Context context, String headerName, String metaTagValue, String headerValue) {
        ((CspPolicyValidator) getState(context)).applyHeaderValue(headerName, metaTagValue, headerValue);
    }

    CspPolicyValidator createState() {
        return new CspPolicyValidator();
    }

    @Override
    AnalysisState newState() {
        return createState();
    }
}
