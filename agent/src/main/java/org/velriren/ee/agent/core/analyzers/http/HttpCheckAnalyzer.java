package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports pages served over plain HTTP. A request forwarded by a TLS proxy (X-Forwarded-Proto: https) counts as
 * secure.
 */
public class HttpCheckAnalyzer extends RequestAnalyzer {

    public HttpCheckAnalyzer() {
        super(VulnerabilityType.INSECURE_HTTP);
    }

    @Override
    public void onRequestStart(HttpRequest request) {
        if (!isSecure(request)) {
            reporter.report("Page served over HTTP: " + request.getUri(), request);
        }
    }

    /**
     * @return false when the request reached the application over plain HTTP
     */
    static boolean isSecure(HttpRequest request) {
        String uri = request.getAbsoluteUri();
        return uri == null || !uri.regionMatches(true, 0, "http:", 0, 5)
                || "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"));
    }
}
