package org.velriren.ee.agent.core.analyzers.dataflow;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * A possible attack as {@link VulnerabilityAnalyzer#checkAttack(DetectionResult)} judges it: the
 * rule matches and their score, the tainted value, and the policies that apply to it.
 */
public interface DetectionResult extends Exclusion.Evidence {

    /**
     * The matched rules; the list may be changed to drop matches.
     */
    List<Match> getMatches();

    /**
     * The sum of the match scores.
     */
    double getScore();

    /**
     * The checked value (the whole tainted value, or the request part).
     */
    String getSource();

    TaintedInfo<?> getTaintedInfo();

    VulnerabilityType getVulnerabilityType();

    ProtectionPolicy getProtectionPolicy();

    /**
     * The action an exclusion set for it, or null when none was set.
     */
    Exclusion.ActionType getActionType();

    /**
     * The threshold that replaces both thresholds of the status, or 0 when none was set.
     */
    double getThreshold();
}
