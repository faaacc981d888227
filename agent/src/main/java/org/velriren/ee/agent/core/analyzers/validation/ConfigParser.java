/*
 * Turns one application's validation settings, given as JSON text, into a RuleConfig. parse reads
 * the text into a map with Jackson and fills the config from separate sections. URL exclusions are
 * split into start-page entries and extension suffixes, and parameter exclusions are split into
 * global patterns and per-URL patterns. Three protection policies come from state flags, and
 * editable validation rules are grouped by path pattern. Each helper casts the nested values of
 * the raw map to the map and list shapes it expects.
 */
package org.velriren.ee.agent.core.analyzers.validation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.agent.core.analyzers.pattern.PatternMatcher;
import org.velriren.ee.agent.core.analyzers.pattern2.OriginRuleKey;
import org.velriren.ee.agent.core.analyzers.pattern2.PatternGroup;
import org.velriren.ee.agent.core.analyzers.pattern2.RuleConfig;
import org.velriren.ee.agent.core.analyzers.pattern2.StartPage;
import org.velriren.ee.agent.core.analyzers.pattern2.ValidationRule;
import org.velriren.ee.agent.core.analyzers.rules.validation.pattern2.ValidationRuleDefinition;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityType;

class ConfigParser {

    private static final String URL_PATTERN_KEY = "urlPattern";
    private static final String PATTERN_KEY = "pattern";


    /**
     * getPolicy reads each of these state keys both as is and with the suffix "Enabled".
     */
    public static final String EDITABLE_STATE_KEY = "editableState";

    public static final String XSS_STATE_KEY = "xssState";

    public static final String SQL_STATE_KEY = "sqlState";

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Throws IOException when the text is not a JSON object that Jackson can read; no partial
     * config is returned in that case.
     */
    protected RuleConfig parse(String configJson) throws IOException {
        Map<String, Object> json = this.objectMapper.readValue(configJson, new TypeReference<Map<String, Object>>() {
        });
        RuleConfig config = new RuleConfig();
        config.setRuleEntries(parseUrlExclusions(json));
        config.setUrlSuffixes(parseUrlExclusionPatterns(json));
        config.addBlockedPatterns(parseGlobalParamExclusions(json));
        config.setMatcherPairs(parseParamExclusionsByUrl(json));
        config.setPolicy(VulnerabilityType.CUSTOM_INPUT_VALIDATION, getPolicy(json, EDITABLE_STATE_KEY));
        config.setPolicy(VulnerabilityType.XSS, getPolicy(json, XSS_STATE_KEY));
        config.setPolicy(VulnerabilityType.SQL_INJECTION, getPolicy(json, SQL_STATE_KEY));
        config.setRuleMap(parseEditableValidations(json));
        return config;
    }

    private Map<String, List<String>> parseParamExclusionsByUrl(Map<String, Object> json) {
        // Each entry is expected to look like {"paramPattern":{"pattern":...},
        // "urlPattern":{"pattern":...}}; either part may be absent.
        List<Map<String, Map<String, String>>> listMap = (List) json.get("paramExclusions");

        Map<String, List<String>> map = new LinkedHashMap<>();

        for (Map<String, Map<String, String>> value : listMap) {
            String param = null;
            Map<String, String> paramMap = value.get("paramPattern");
            if (paramMap != null && paramMap.containsKey(PATTERN_KEY)) {
                param = paramMap.get(PATTERN_KEY);
            }

            String urlPattern = null;
            Map<String, String> urlMap = value.get(URL_PATTERN_KEY);
            if (urlMap != null && urlMap.containsKey(PATTERN_KEY)) {
                urlPattern = urlMap.get(PATTERN_KEY);
            }

            // Only entries with a URL pattern are kept here, grouped by that pattern in first-seen
            // order. For example, two entries for "/login" with params "user" and "pwd" give
            // "/login" -> [user, pwd]. A missing param pattern is stored as null.
            if (urlPattern != null) {
                List<String> listExclusions = map.get(urlPattern);
                if (listExclusions == null) {
                    listExclusions = new ArrayList<>();
                    listExclusions.add(param);
                    map.put(urlPattern, listExclusions);
                } else {
                    listExclusions.add(param);
                }
            }
        }

        return map;
    }

    private List<String> parseGlobalParamExclusions(Map<String, Object> json) {
        List<Map<String, Map<String, String>>> listMap = (List) json.get("paramExclusions");

        List<String> list = new ArrayList<>();

        for (Map<String, Map<String, String>> value : listMap) {
            String param = null;
            Map<String, String> paramMap = value.get("paramPattern");
            if (paramMap != null && paramMap.containsKey(PATTERN_KEY)) {
                param = paramMap.get(PATTERN_KEY);
            }

            String urlPattern = null;
            Map<String, String> urlMap = value.get(URL_PATTERN_KEY);
            if (urlMap != null && urlMap.containsKey(PATTERN_KEY)) {
                urlPattern = urlMap.get(PATTERN_KEY);
            }

            // Entries without a URL pattern become global parameter exclusions, which is the
            // complement of parseParamExclusionsByUrl. The value may be null when the param
            // pattern is absent.
            if (urlPattern == null) {
                list.add(param);
            }
        }

        return list;
    }

    private List<String> parseUrlExclusionPatterns(Map<String, Object> json) {
        List<Map<String, Map<String, String>>> listMap = (List) json.get("urlExclusions");

        List<String> list = new ArrayList<>();

        if (listMap == null) {
            return list;
        }

        for (Map<String, Map<String, String>> value : listMap) {

            // Starts empty rather than null, so an entry without a pattern fails the prefix test
            // below and is skipped.
            String patternCopy = "";
            Map<String, String> map = value.get(URL_PATTERN_KEY);
            if (map != null && map.containsKey(PATTERN_KEY)) {
                patternCopy = map.get(PATTERN_KEY);
            }

            if (patternCopy == null) {
                continue;
            }

            // Only patterns beginning with ".*\" become suffix entries, and every occurrence of
            // ".*\." is removed from them. For example ".*\.css" becomes "css". A pattern such as
            // ".*\d" is kept unchanged.
            if (patternCopy.startsWith(".*\\")) {
                patternCopy = patternCopy.replace(".*\\.", "");
                list.add(patternCopy);
            }
        }

        return list;
    }

    private List<StartPage> parseUrlExclusions(Map<String, Object> json) {
        List<Map<String, Object>> listMap = (List) json.get("urlExclusions");

        List<StartPage> list = new ArrayList<>();

        if (listMap == null) {
            return list;
        }


        for (Map<String, Object> map : listMap) {
            String url = null;
            Map<String, String> urlMap = (Map<String, String>) map.get(URL_PATTERN_KEY);
            if (urlMap != null && urlMap.containsKey(PATTERN_KEY)) {
                url = urlMap.get(PATTERN_KEY);
            }

            // Only the first listed method is used. "ANY", in any case, and a missing or empty
            // list all yield a null method.
            List<String> methods = (List) map.get("methods");
            String method = null;
            if (methods != null && !methods.isEmpty()) {
                method = methods.get(0);
            }

            if ("ANY".equalsIgnoreCase(method)) {
                method = null;
            }

            // Patterns beginning with ".*\" are left out here because parseUrlExclusionPatterns
            // turns them into suffix entries.
            if (url != null && !url.startsWith(".*\\")) {
                list.add(new StartPage(method, url));
            }
        }

        return list;
    }

    /**
     * Returns an immutable empty map when the section is absent. Otherwise each entry maps its
     * path pattern, optional origin and optional parameter patterns to its rules.
     */
    protected Map<PatternGroup, List<ValidationRule>> parseEditableValidations(Map<String, Object> json) {
        List<Map<String, Object>> editableValidations = (List<Map<String, Object>>) json.get("editableValidations");
        if (editableValidations == null) {
            return Collections.emptyMap();
        }
        Map<PatternGroup, List<ValidationRule>> editables = new LinkedHashMap<>();
        for (Map<String, Object> editable : editableValidations) {
            Map<String, String> patternMap = (Map<String, String>) editable.get("pattern");
            String pathPattern = patternMap.get(PATTERN_KEY);
            List<Map<String, Object>> ruleGroups = (List<Map<String, Object>>) editable.get("ruleGroups");
            List<String> parameters = (List<String>) editable.get("parameters");
            String targetType = (String) editable.get("targetType");
            // A PatternGroup key is built for every entry, and entries that are equal as keys
            // share one rule list through addValidations.
            PatternGroup patternGroup = new OriginRuleKey();
            if (targetType != null) {
                ((OriginRuleKey) patternGroup).setOrigin(VulnerabilityOriginType.getVulnerabilityOriginType(targetType));
            }
            patternGroup.setPattern(new PatternMatcher(pathPattern));
            if (parameters != null && !parameters.isEmpty()) {
                List<PatternMatcher> patterns = new ArrayList<>();
                for (String parameter : parameters) {
                    patterns.add(new PatternMatcher(parameter));
                }
                patternGroup.setPatterns(patterns);
            }
            if (ruleGroups != null && !ruleGroups.isEmpty()) {
                for (Map<String, Object> ruleGroup : ruleGroups) {
                    List<ValidationRule> rules = new ArrayList<>();
                    // The rules of every group are collected separately and appended to the same
                    // key, so the groups are flattened into one list. defaultValidation is set
                    // only when present, and acceptedPattern and rejectedPattern only when their
                    // maps are present.
                    for (Map<String, Object> rawRule : (List<Map<String, Object>>) ruleGroup.get("rules")) {
                        ValidationRuleDefinition rule = new ValidationRuleDefinition();
                        if (rawRule.get("acceptedPattern") != null) {
                            rule.setAcceptedPattern(((Map<String, String>) rawRule.get("acceptedPattern")).get(PATTERN_KEY));
                        }
                        if (rawRule.get("rejectedPattern") != null) {
                            rule.setRejectedPattern(((Map<String, String>) rawRule.get("rejectedPattern")).get(PATTERN_KEY));
                        }
                        rule.setComponentType((String) rawRule.get("componentType"));
                        rule.setName((String) rawRule.get("name"));
                        if (rawRule.get("defaultValidation") != null) {
                            rule.setDefaultValidation((Boolean) rawRule.get("defaultValidation"));
                        }
                        rules.add(rule);
                    }
                    addValidations(editables, patternGroup, rules);
                }
            } else {
                // An entry without rule groups still registers its key, mapped to an empty list.
                addValidations(editables, patternGroup, new ArrayList<ValidationRule>());
            }
        }
        return editables;
    }

    private void addValidations(Map<PatternGroup, List<ValidationRule>> editables,
                                PatternGroup pattern,
                                List<ValidationRule> rules) {
        // The first list stored for a key becomes the shared list, and later rules for that key
        // are appended to it.
        if (editables.containsKey(pattern)) {
            editables.get(pattern).addAll(rules);
        } else {
            editables.put(pattern, rules);
        }
    }

    /**
     * Example: {"xssState": false} with no "xssStateEnabled" gives enabled true and blocked false,
     * so MONITOR. An empty object gives BLOCK for all three keys, and "xssStateEnabled": false
     * gives OFF whatever "xssState" says.
     */
    ProtectionPolicy getPolicy(Map<String, Object> json, String key) {
        boolean blocked = readFlag(json, key);
        boolean state = readFlag(json, key + "Enabled");
        if (!state) {
            return ProtectionPolicy.OFF;
        }
        return blocked ? ProtectionPolicy.BLOCK : ProtectionPolicy.MONITOR;
    }

    protected boolean readFlag(Map<String, Object> json, String key) {
        Object value = json.get(key);
        // A missing key counts as true; a present value is cast to Boolean.
        return value == null || (Boolean) value;
    }

}
