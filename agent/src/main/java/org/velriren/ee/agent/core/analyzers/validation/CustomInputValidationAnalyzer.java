/*
 * Checks request parameters against per-application validation rules whenever the data-flow engine
 * hands a tainted object to the registered predicate. onReset, which also runs on every settings
 * update, registers or removes the predicate according to the enabled state and reparses rule
 * configurations only when their text changed. validateParameter skips non-root objects, database,
 * header and session origins, applications with protection off and excluded URLs or parameters. It
 * then runs the ThreatAnalyzer and passes any scored result to checkAttack, which may throw to
 * block the request. The predicate always answers false.
 */
package org.velriren.ee.agent.core.analyzers.validation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.pattern2.RuleConfig;
import org.velriren.ee.agent.core.analyzers.pattern2.ThreatAnalyzer;
import org.velriren.ee.agent.core.analyzers.pattern2.ThreatResult;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.AttackBlockedError;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.DataFlowHolder;

/**
 * Validates root request parameters against the per-application validation rules.
 */
public class CustomInputValidationAnalyzer extends DataFlowAnalyzer {

    ThreatAnalyzer ruleEngine = new ThreatAnalyzer();

    /**
     * The same instance is added and removed in onReset, so replacing it after construction would
     * leave the old one registered.
     */
    Predicate<TaintedObject<?>> predicate;

    /**
     * Holds the text of the last loaded configs and app names, used by refreshConfigs to detect
     * changes.
     */
    private String lastConfig;
    private final ConfigParser configParser = new ConfigParser();
    /**
     * Maps application name to its parsed rules. Every read and write is done while holding this
     * map's monitor.
     */
    private final Map<String, RuleConfig> applicationConfigs = new HashMap<>();
    /**
     * Read once at construction, so later changes to the property have no effect on this instance.
     */
    private final boolean paranoiaMode = ConfigProperty.PERIMETER_PARANOIA_MODE.isEnabled();

    public CustomInputValidationAnalyzer() {
        super(VulnerabilityType.CUSTOM_INPUT_VALIDATION);

        predicate = new Predicate<TaintedObject<?>>() {
            @Override
            public boolean test(TaintedObject<?> tainted) {
                return validateParameter(tainted);
            }
        };
    }

    private boolean validateParameter(TaintedObject<?> tainted) {
        if (!tainted.isRoot()) {
            return false;
        }

        // do not run in case of database, header or session parameters
        if (tainted.getParameterType() == VulnerabilityOriginType.DATABASE
                || tainted.getParameterType() == VulnerabilityOriginType.HEADER
                || tainted.getParameterType() == VulnerabilityOriginType.SESSION) {
            return false;
        }

        Application application = TaintedUtils.getApplication(tainted);

        // Applications whose protection policy is OFF are skipped before any request data is read.
        if (getState().getAppProtectionPolicy(application) == ProtectionPolicy.OFF) {
            return false;
        }

        HttpRequest request = TaintedUtils.getHttpRequest(tainted);
        String fullPath = request.getUri();
        // The context path is cut off the URI, so URI "/shop/cart/add" with context "/shop" gives
        // "/cart/add", which the rules are matched against.
        String urlPath = fullPath.substring(request.getContextPath().length(), fullPath.length());
        String method = request.getMethod();
        String paramName = tainted.getParameterName();
        String paramValue = tainted.getParameterValue();

        RuleConfig ruleConfig;
        synchronized (this.applicationConfigs) {
            ruleConfig = this.applicationConfigs.get(application.getName());
        }
        // An application with no successfully parsed config is not validated.
        if (ruleConfig == null) {
            return false;
        }
        // Three exclusion checks run in order: a start page matching path and method, a path and
        // parameter pair, and a path suffix. Any match ends the check without analysis.
        if (ruleConfig.hasMatchingEntry(urlPath, method)) {
            return false;
        }
        if (ruleConfig.matchesPair(urlPath, paramName)) {
            return false;
        }

        if (ruleConfig.matchesUrlSuffix(urlPath)) {
            return false;
        }

        ThreatResult result = ruleEngine.analyze(ruleConfig, urlPath, paramName, paramValue,
                "text", tainted.getParameterType());

        // A score of 0 means no rule matched, so nothing is reported.
        if (result.getScore() == 0) {
            return false;
        }

        String detections = urlPath + " param:" + paramName + " value:" + paramValue;
        try {
            // VulnerabilityType.valueOf throws IllegalArgumentException when the result type is
            // not a constant name.
            DetectionEvidence ev = createEvidence(detections, detections, tainted)
                    .setVulnerabilityType(VulnerabilityType.valueOf(result.getType()))
                    .setProtectionPolicy(result.getPolicy())
                    .setMatches(Arrays.asList(new Match(result.getDescription(), result.getScore())));
            if (this.paranoiaMode) {
                // Paranoia mode sets the evidence threshold to 1.0 regardless of the result's
                // policy.
                ev.setThreshold(1.0d);
            }
            checkAttack(ev);
        } catch (final AttackBlockedException e) {
            // real-time whitelisting
            if (application.getLibraryRule(VulnerabilityType.AUTOMATED_REAL_TIME_WHITELISTING) != null) {
                try {
                    throw new AttackBlockedError(e.getMessage(), e.call());
                } catch (Exception callFailure) {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        // Reached whether or not an attack was recorded; the answer to the engine is always false.
        return false;
    }

    /**
     * The rule configurations and the predicate follow each settings load (the base class calls onReset only on
     * the RESET command).
     */
    @Override
    protected void onSettingsUpdate() {
        onReset();
    }

    @Override
    protected void onReset() {
        if (getState().isEnabled()) {
            // Removing before adding keeps the predicate registered once when reset runs
            // repeatedly.
            DataFlowHolder.getInstance().getTaintObjectConsumers().remove(predicate);
            DataFlowHolder.getInstance().getTaintObjectConsumers().add(predicate);
        } else {
            DataFlowHolder.getInstance().getTaintObjectConsumers().remove(predicate);
        }

        // Runs in both states, so configurations stay current even while the analyzer is disabled.
        this.lastConfig = refreshConfigs(this.applicationConfigs, getState().getConfigs(), getState().getAppNames(), this.lastConfig);
    }

    private String refreshConfigs(Map<String, RuleConfig> configs, List<String> configStrings, List<String> appNames, String previousConfig) {
        // The text of both lists is the change key. Identical text keeps the existing map and the parsed
        // rules.
        String currentConfig = configStrings.toString() + appNames.toString();
        // No changes?
        if (currentConfig.equals(previousConfig)) {
            // Unchanged text returns the old key and keeps the existing map and parsed rules.
            return previousConfig;
        }
        // Parsing into a fresh map outside the lock and swapping its contents in under the lock
        // means validateParameter never sees a half-filled map.
        Map<String, RuleConfig> loaded = new HashMap<>();
        loadConfigs(configStrings, appNames, loaded);
        synchronized (configs) {
            configs.clear();
            configs.putAll(loaded);
        }
        return currentConfig;
    }

    private void loadConfigs(List<String> configStrings, List<String> appNames, Map<String, RuleConfig> configs) {
        // The two lists are parallel by index: the config at index i belongs to the app name at
        // index i.
        for (int i = 0; i < configStrings.size(); i++) {
            String config = configStrings.get(i);
            String appName = appNames.get(i);
            try {
                configs.put(appName, this.configParser.parse(config));
            } catch (Exception e) {
                // A config that fails to parse is logged and left out, so that application is
                // skipped by validateParameter until a later change parses.
                log.warn("Cannot apply config for app:" + appName, e);
            }
        }
    }


}
