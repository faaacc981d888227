package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports HTTP Basic or Digest authentication sent over plain HTTP, where the credentials (Basic) or the
 * challenge (Digest) can be read or replayed on the wire.
 */
public class BasicDigestAuthAnalyzer extends HttpBaseAnalyzer {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    public BasicDigestAuthAnalyzer() {
        super(VulnerabilityType.BASIC_DIGEST_AUTH);
    }

    @Override
    public void onRequestStart(HttpRequest request) {
        String authorization = request.getHeader(AUTHORIZATION_HEADER);
        if (authorization == null || HttpCheckAnalyzer.isSecure(request)) {
            return;
        }
        String value = authorization.trim();
        int end = value.indexOf(' ');
        String scheme = end != -1 ? value.substring(0, end) : value;
        if ("Basic".equalsIgnoreCase(scheme) || "Digest".equalsIgnoreCase(scheme)) {
            reporter.report(scheme + " authentication over HTTP: " + request.getUri(), request);
        }
    }
}
