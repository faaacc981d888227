/*
 * Tracks, per context, whether a Content-Security-Policy header or META tag was seen, using a
 * CspHeaderState that newState creates.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Checks whether a Content-Security-Policy header or META tag has been set.
 */
public class CspHeaderMissingAnalyzer extends MetaTagAnalyzer {

    public CspHeaderMissingAnalyzer() {
        super(VulnerabilityType.CSP_HEADER_MISSING);
    }

    @Override
    public String onHeaderSet(Context context, String name, String value) {
        // Once the inherited httpOnlyFlag is set, a CSP header has already been seen and the check
        // is skipped; in both cases the header still reaches the superclass.
        if (((CspHeaderState) getState(context)).httpOnlyFlag) {
            return super.onHeaderSet(context, name, value);
        }
        ((CspHeaderState) getState(context)).checkHeader(name, value);
        return super.onHeaderSet(context, name, value);
    }

    /**
     * For META tags, the second argument holds the name that is compared with the CSP header
     * names.
     */
    @Override
    protected void processMetaTag(Context context, String headerName, String metaTagValue, String headerValue) {
        ((CspHeaderState) getState(context)).checkHeaderValue(headerName, metaTagValue, headerValue);
    }

    CspHeaderState createState() {
        return new CspHeaderState();
    }

    @Override
    AnalysisState newState() {
        return createState();
    }
}
