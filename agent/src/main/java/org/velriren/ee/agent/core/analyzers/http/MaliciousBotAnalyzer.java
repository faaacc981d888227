package org.velriren.ee.agent.core.analyzers.http;

import java.util.List;

import org.velriren.ee.commons.analyzers.Header;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Checks the User-Agent of each request against the attack lists of the status (attackBlackList rules with their
 * scores, attackWhiteList exceptions), so that requests of known malicious bots and scanners are reported or
 * blocked.
 */
public class MaliciousBotAnalyzer extends HttpBaseAnalyzer {

    public MaliciousBotAnalyzer() {
        super(VulnerabilityType.MALICIOUS_BOT);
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
        String userAgent = request.getHeader(Header.USER_AGENT.getHeader());
        if (userAgent == null || userAgent.length() == 0) {
            return;
        }
        List<Match> matches = getState().findMatches(userAgent, null);
        if (!matches.isEmpty()) {
            checkAttack(createEvidence(userAgent, request).setMatches(matches));
        }
    }
}
