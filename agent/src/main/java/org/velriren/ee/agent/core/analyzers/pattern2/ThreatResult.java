package org.velriren.ee.agent.core.analyzers.pattern2;

import org.velriren.ee.commons.analyzers.ProtectionPolicy;

/**
 * Outcome of a {@link ThreatAnalyzer} run. A score of 0 means the value is valid.
 */
public class ThreatResult {

    public static final ThreatResult VALID = new ThreatResult(null, null, null, 0);

    private final String type;

    private final ProtectionPolicy policy;

    private final String description;

    private final double score;

    public ThreatResult(String type, ProtectionPolicy policy, String description, double score) {
        this.type = type;
        this.policy = policy;
        this.description = description;
        this.score = score;
    }

    /**
     * @return the name of the VulnerabilityType of the threat
     */
    public String getType() {
        return type;
    }

    public ProtectionPolicy getPolicy() {
        return policy;
    }

    public String getDescription() {
        return description;
    }

    public double getScore() {
        return score;
    }
}
