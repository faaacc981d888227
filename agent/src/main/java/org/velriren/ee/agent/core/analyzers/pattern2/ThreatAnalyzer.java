package org.velriren.ee.agent.core.analyzers.pattern2;

import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Checks an editable value against the validation rules of the application's {@link RuleConfig}.
 */
public class ThreatAnalyzer {

    /** Score of a broken validation rule */
    private static final double RULE_BROKEN_SCORE = 10d;

    /**
     * @param config the application configuration
     * @param urlPath the URL path, relative to the context
     * @param parameter the parameter name
     * @param value the parameter value
     * @param componentType the kind of component that sent the value, e.g. "text"
     * @param origin where the value came from
     * @return the first broken rule as a threat, or {@link ThreatResult#VALID}
     */
    public ThreatResult analyze(RuleConfig config, String urlPath, String parameter, String value, String componentType,
            VulnerabilityOriginType origin) {
        ProtectionPolicy policy = config.getPolicy(VulnerabilityType.CUSTOM_INPUT_VALIDATION);
        if (policy == ProtectionPolicy.OFF) {
            return ThreatResult.VALID;
        }
        for (Map.Entry<PatternGroup, List<ValidationRule>> entry : config.getRuleMap().entrySet()) {
            if (!appliesTo(entry.getKey(), urlPath, parameter, origin)) {
                continue;
            }
            for (ValidationRule rule : entry.getValue()) {
                if ((rule.getComponentType() == null || rule.getComponentType().equalsIgnoreCase(componentType))
                        && rule.isRejected(value)) {
                    return new ThreatResult(VulnerabilityType.CUSTOM_INPUT_VALIDATION.name(), policy,
                            "Validation rule broken: " + rule.getName(), RULE_BROKEN_SCORE);
                }
            }
        }
        return ThreatResult.VALID;
    }

    private boolean appliesTo(PatternGroup group, String urlPath, String parameter, VulnerabilityOriginType origin) {
        if (group instanceof OriginRuleKey) {
            return ((OriginRuleKey) group).matches(urlPath, parameter, origin);
        }
        return group.matches(urlPath, parameter);
    }
}
