package org.velriren.ee.agent.core.analyzers.dataflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.Vulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * The evidence of a possible attack, built fluently by the analyzers and judged by
 * {@link VulnerabilityAnalyzer#checkAttack(DetectionResult)}.
 */
public class DetectionEvidence implements DetectionResult {

    private final String source;

    private String evidence;

    private final Application application;

    private final HttpRequest httpRequest;

    private VulnerabilityType vulnerabilityType;

    private TaintedInfo<?> taintedInfo;

    private Vulnerability vulnerability;

    private List<Match> matches = new ArrayList<Match>();

    private final Map<Exclusion.AdditionalEvidences, Object> additional = new EnumMap<Exclusion.AdditionalEvidences, Object>(
            Exclusion.AdditionalEvidences.class);

    private Exclusion.ActionType actionType;

    private ProtectionPolicy protectionPolicy;

    private double threshold;

    public DetectionEvidence(String source, String evidence, Application application, HttpRequest httpRequest,
            VulnerabilityType vulnerabilityType) {
        this.source = source;
        this.evidence = evidence;
        this.application = application;
        this.httpRequest = httpRequest;
        this.vulnerabilityType = vulnerabilityType;
    }

    /**
     * The URI of the request, null when there is none.
     */
    public static String extractRequestUri(HttpRequest request) {
        return request != null ? request.getUri() : null;
    }

    /**
     * Takes the protection policy of the status for the application of this evidence.
     */
    public DetectionEvidence initPolicies(AttackAnalyzer status) {
        this.protectionPolicy = application != null ? status.getAppProtectionPolicy(application) : status.getProtectionPolicy();
        return this;
    }

    public DetectionEvidence putAdditional(Exclusion.AdditionalEvidences key, Object value) {
        additional.put(key, value);
        return this;
    }

    public DetectionEvidence setMatches(List<Match> matches) {
        this.matches = matches != null ? new ArrayList<Match>(matches) : new ArrayList<Match>();
        return this;
    }

    public DetectionEvidence withMatches(List<Match> matches) {
        return setMatches(matches);
    }

    public DetectionEvidence setEvidence(String evidence) {
        this.evidence = evidence;
        return this;
    }

    public DetectionEvidence setActionType(Exclusion.ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    public DetectionEvidence setVulnerabilityType(VulnerabilityType vulnerabilityType) {
        this.vulnerabilityType = vulnerabilityType;
        return this;
    }

    public DetectionEvidence setProtectionPolicy(ProtectionPolicy protectionPolicy) {
        this.protectionPolicy = protectionPolicy;
        return this;
    }

    public DetectionEvidence setThreshold(double threshold) {
        this.threshold = threshold;
        return this;
    }

    DetectionEvidence setTaintedInfo(TaintedInfo<?> taintedInfo) {
        this.taintedInfo = taintedInfo;
        return this;
    }

    DetectionEvidence setVulnerability(Vulnerability vulnerability) {
        this.vulnerability = vulnerability;
        return this;
    }

    @Override
    public List<Match> getMatches() {
        return matches;
    }

    @Override
    public double getScore() {
        double score = 0;
        for (Match match : matches) {
            score += match.getScore();
        }
        return score;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getEvidence() {
        return evidence;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    @Override
    public TaintedInfo<?> getTaintedInfo() {
        return taintedInfo;
    }

    @Override
    public VulnerabilitySourceInfo getVulnerabilitySource() {
        return taintedInfo instanceof VulnerabilitySourceInfo ? (VulnerabilitySourceInfo) taintedInfo
                : VulnerabilitySourceInfo.EmptyVulnerabilitySourceInfo.REQUEST;
    }

    @Override
    public Vulnerability getVulnerability() {
        return vulnerability;
    }

    @Override
    public VulnerabilityType getVulnerabilityType() {
        return vulnerabilityType;
    }

    @Override
    public ProtectionPolicy getProtectionPolicy() {
        return protectionPolicy;
    }

    @Override
    public Exclusion.ActionType getActionType() {
        return actionType;
    }

    @Override
    public double getThreshold() {
        return threshold;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdditional(Exclusion.AdditionalEvidences key, T defaultValue) {
        Object value = additional.get(key);
        return value != null ? (T) value : defaultValue;
    }

    Map<Exclusion.AdditionalEvidences, Object> getAdditionals() {
        return Collections.unmodifiableMap(additional);
    }
}
