package org.velriren.ee.agent.core.analyzers.http;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.agent.core.analyzers.attack.BannedIpSettings;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Bans the client IPs that go over the request rate of the settings (maxRequestNumber requests within
 * windowDurationSeconds) for ipExpirationTimeSeconds. The requests of a banned IP are reported as attacks, and
 * blocked when protection blocks.
 */
public class MaliciousIpAnalyzer extends HttpBaseAnalyzer {

    private static final List<Match> BANNED_IP = Arrays.asList(new Match("Banned IP", 10.0));

    /** Banned IP to the start of its ban, in epoch milliseconds */
    private final Map<String, Long> bannedIps;

    private final IpWindowChecker rateChecker;

    private final TimedEntryCleaner<String> banCleaner;

    public MaliciousIpAnalyzer() {
        this(new ConcurrentHashMap<String, Long>());
    }

    private MaliciousIpAnalyzer(Map<String, Long> bannedIps) {
        super(VulnerabilityType.MALICIOUS_IP, new BannedIpSettings(bannedIps));
        this.bannedIps = bannedIps;
        this.rateChecker = new IpWindowChecker(getSettings());
        this.banCleaner = new TimedEntryCleaner<String>(bannedIps);
    }

    @Override
    public BannedIpSettings getSettings() {
        return (BannedIpSettings) getState();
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
        String ip = request.getRequestInfo().forwardedIp;
        if (ip == null) {
            return;
        }
        long expirationSeconds = getSettings().getIpExpirationTimeSeconds();
        banCleaner.purgeIfDue(expirationSeconds);

        long now = System.currentTimeMillis();
        Long bannedSince = bannedIps.get(ip);
        boolean banned = bannedSince != null && now - bannedSince < expirationSeconds * 1000L;
        boolean newBan = false;
        if (!banned && rateChecker.check(ip)) {
            bannedIps.put(ip, now);
            banned = newBan = true;
        }
        if (banned) {
            Application application = ContextHolder.getApplication();
            // while monitoring, only the start of a ban is reported
            if (newBan || application != null && getState().getAppProtectionPolicy(application).isBlock()) {
                checkAttack(createEvidence(ip, request).setMatches(BANNED_IP));
            }
        }
    }

    @Override
    protected void onReset() {
        rateChecker.clear();
        bannedIps.clear();
    }
}
