package org.velriren.ee.agent.core.analyzers.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports cross-domain policy files (Flash crossdomain.xml, Silverlight clientaccesspolicy.xml) that let any domain
 * access the application.
 */
public class CrossDomainPolicyAnalyzer extends HttpBaseAnalyzer {

    private static final String[] POLICY_FILES = { "/crossdomain.xml", "/clientaccesspolicy.xml" };

    /** An allow-access-from domain="*" (Flash) or a domain uri="*" (Silverlight) */
    private static final Pattern WILDCARD = Pattern.compile(
            "<\\s*(?:allow-access-from|allow-http-request-headers-from|domain)\\b[^>]*\\b(?:domain|uri)\\s*=\\s*[\"']\\*[\"']",
            Pattern.CASE_INSENSITIVE);

    public CrossDomainPolicyAnalyzer() {
        super(VulnerabilityType.CROSS_DOMAIN_POLICY);
    }

    @Override
    public boolean accepts(HttpRequest request) {
        String uri = request.getUri();
        if (uri != null) {
            String lower = uri.toLowerCase();
            for (String file : POLICY_FILES) {
                if (lower.endsWith(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
        return HttpAnalyzer.ResponseProcessorType.CONTENT;
    }

    @Override
    public void onResponseEnd(Context context, HttpResponse response, ResponseContent content) {
        HttpRequest request = context.getRequest();
        if (request == null || content.isEmpty() || !accepts(request)) {
            return;
        }
        Matcher matcher = WILDCARD.matcher(content.get().asString());
        if (matcher.find()) {
            reporter.report("Cross-domain policy allows any domain: " + matcher.group(), request);
        }
    }
}
