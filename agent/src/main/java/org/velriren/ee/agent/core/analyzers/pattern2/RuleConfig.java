package org.velriren.ee.agent.core.analyzers.pattern2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.pattern.PatternMatcher;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * The validation configuration of one application: URL and parameter exclusions, the protection policy per
 * vulnerability type and the validation rules per {@link PatternGroup}.
 */
public class RuleConfig {

    private List<StartPage> ruleEntries = Collections.emptyList();

    private List<String> urlSuffixes = Collections.emptyList();

    /** Parameter name patterns excluded on every URL */
    private final List<PatternMatcher> excludedParameters = new ArrayList<PatternMatcher>();

    /** Parameter name patterns excluded per URL pattern */
    private final Map<PatternMatcher, List<PatternMatcher>> matcherPairs = new LinkedHashMap<PatternMatcher, List<PatternMatcher>>();

    private final Map<VulnerabilityType, ProtectionPolicy> policies = new EnumMap<VulnerabilityType, ProtectionPolicy>(VulnerabilityType.class);

    private Map<PatternGroup, List<ValidationRule>> ruleMap = Collections.emptyMap();

    public void setRuleEntries(List<StartPage> ruleEntries) {
        this.ruleEntries = ruleEntries;
    }

    public void setUrlSuffixes(List<String> urlSuffixes) {
        this.urlSuffixes = urlSuffixes;
    }

    /**
     * Adds global parameter exclusions; null entries are skipped.
     */
    public void addBlockedPatterns(List<String> parameterPatterns) {
        excludedParameters.addAll(toMatchers(parameterPatterns));
    }

    public void setMatcherPairs(Map<String, List<String>> pairs) {
        matcherPairs.clear();
        for (Map.Entry<String, List<String>> entry : pairs.entrySet()) {
            matcherPairs.put(new PatternMatcher(entry.getKey()), toMatchers(entry.getValue()));
        }
    }

    public void setPolicy(VulnerabilityType type, ProtectionPolicy policy) {
        policies.put(type, policy);
    }

    /**
     * @return the policy configured for the type, OFF when none is
     */
    public ProtectionPolicy getPolicy(VulnerabilityType type) {
        ProtectionPolicy policy = policies.get(type);
        return policy != null ? policy : ProtectionPolicy.OFF;
    }

    public void setRuleMap(Map<PatternGroup, List<ValidationRule>> ruleMap) {
        this.ruleMap = ruleMap;
    }

    public Map<PatternGroup, List<ValidationRule>> getRuleMap() {
        return ruleMap;
    }

    /**
     * @return true if the URL (for this method) is excluded from validation
     */
    public boolean hasMatchingEntry(String urlPath, String method) {
        for (StartPage entry : ruleEntries) {
            if (entry.matches(urlPath, method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the parameter is excluded, globally or for this URL
     */
    public boolean matchesPair(String urlPath, String parameter) {
        if (matchesAny(excludedParameters, parameter)) {
            return true;
        }
        for (Map.Entry<PatternMatcher, List<PatternMatcher>> entry : matcherPairs.entrySet()) {
            if (entry.getKey().matches(urlPath) && matchesAny(entry.getValue(), parameter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the URL ends with an excluded extension, e.g. "pdf" excludes "/doc/a.pdf"
     */
    public boolean matchesUrlSuffix(String urlPath) {
        for (String suffix : urlSuffixes) {
            if (urlPath.endsWith("." + suffix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAny(List<PatternMatcher> matchers, String value) {
        for (PatternMatcher matcher : matchers) {
            if (matcher.matches(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<PatternMatcher> toMatchers(List<String> patterns) {
        List<PatternMatcher> matchers = new ArrayList<PatternMatcher>();
        for (String pattern : patterns) {
            if (pattern != null) {
                matchers.add(new PatternMatcher(pattern));
            }
        }
        return matchers;
    }
}
