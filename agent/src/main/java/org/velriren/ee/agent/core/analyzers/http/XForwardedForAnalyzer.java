package org.velriren.ee.agent.core.analyzers.http;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reports requests whose X-Forwarded-For header is not a list of IP addresses, a forged header that would otherwise
 * be dropped silently (see {@link HttpRequest#X_FORWARDED_FOR_MATCH}).
 */
public class XForwardedForAnalyzer extends HttpBaseAnalyzer {

    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private static final List<Match> INVALID_HEADER = Arrays.asList(new Match("Invalid X-Forwarded-For header", 10.0));

    public XForwardedForAnalyzer() {
        super(VulnerabilityType.X_FORWARDED_FOR);
    }

    @Override
    public boolean canDetect() {
        return false;
    }

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }

    @Override
    public void onRequestStart(HttpRequest request) {
        String value = request.getHeader(X_FORWARDED_FOR);
        if (value != null && !HttpRequest.X_FORWARDED_FOR_MATCH.matcher(value).matches()) {
            checkAttack(createEvidence(X_FORWARDED_FOR + ": " + value, request).setMatches(INVALID_HEADER));
        }
    }
}
