package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Base of the HTTP analyzers that look at the pages of the application: static resources are
 * skipped. Every other callback keeps the no-op default.
 */
public abstract class RequestAnalyzer extends HttpBaseAnalyzer {

    protected RequestAnalyzer(VulnerabilityType type) {
        super(type);
    }

    @Override
    public boolean accepts(HttpRequest httpRequest) {
        return !httpRequest.isStaticRequest();
    }
}
