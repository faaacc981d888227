package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Records the <code>Expires</code>, <code>Pragma</code> and <code>Cache-Control</code> response headers and META tags and reports when the
 * no-cache and no-store caching controls are missing.
 */
public class CacheControlsMissingAnalyzer extends MetaTagAnalyzer {

    public CacheControlsMissingAnalyzer() {
        super(VulnerabilityType.CACHE_CONTROLS_MISSING);
    }

    /**
     * Of the header hooks, only onHeaderSet also hands the header on to the superclass; the date
     * and int hooks stop after recording.
     */
    @Override
    public void onDateHeaderSet(Context context, String name, long value) {
        ((CacheControlChecker) getState(context)).recordDateHeader(name, value);
    }

    @Override
    public String onHeaderSet(Context context, String name, String value) {
        ((CacheControlChecker) getState(context)).recordHeader(name, value);
        return super.onHeaderSet(context, name, value);
    }

    @Override
    public void onIntHeaderSet(Context context, String name, int value) {
        ((CacheControlChecker) getState(context)).recordIntHeader(name, value);
    }

    @Override
    protected void processMetaTag(Context context, String metaTag, String name, String content) {
        ((CacheControlChecker) getState(context)).recordMetaTag(metaTag, name, content);
    }

    /**
     * A response with no content type is ignored just like one with a media content type.
     */
    @Override
    protected boolean isIgnoredContentType(String contentType) {
        return contentType == null || HttpRequestAdapter.isMediaContentType(contentType);
    }

    /**
     * Package-private factory that newState delegates to; it returns the concrete checker type.
     */
    CacheControlChecker createState() {
        return new CacheControlChecker();
    }

    @Override
    AnalysisState newState() {
        return createState();
    }
}
