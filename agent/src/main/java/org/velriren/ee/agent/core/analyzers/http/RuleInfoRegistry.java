package org.velriren.ee.agent.core.analyzers.http;

import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.analyzers.info.AssistedWhitelistRuleInfo;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.RuleInfoFacade;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Collects, per application, the resources (domains, URLs, commands) seen by a whitelist-based analyzer and hands
 * every new or changed {@link AssistedWhitelistRuleInfo} to the {@link RuleInfoFacade}, which sends them to the
 * console.
 */
public class RuleInfoRegistry {

    private final VulnerabilityType type;

    /** app name -> resource -> info */
    private final Map<String, Map<String, AssistedWhitelistRuleInfo>> rules = new HashMap<String, Map<String, AssistedWhitelistRuleInfo>>();

    public RuleInfoRegistry(VulnerabilityType type) {
        this.type = type;
    }

    /**
     * Records that a resource was accessed in the application through the given source type.
     *
     * @param application the application; nothing is recorded without one
     * @param resource the accessed resource
     * @param sourceType how the resource was accessed
     * @param lastResult the result of the last check on that resource
     */
    public void registerRule(Application application, String resource, AssistedWhitelistRuleInfo.Type sourceType, boolean lastResult) {
        if (application == null || resource == null) {
            return;
        }
        AssistedWhitelistRuleInfo info;
        boolean changed;
        synchronized (rules) {
            Map<String, AssistedWhitelistRuleInfo> appRules = rules.get(application.getName());
            if (appRules == null) {
                appRules = new HashMap<String, AssistedWhitelistRuleInfo>();
                rules.put(application.getName(), appRules);
            }
            info = appRules.get(resource);
            if (info == null) {
                info = new AssistedWhitelistRuleInfo();
                info.setPayload(resource);
                appRules.put(resource, info);
            }
            changed = info.addInfo(sourceType, lastResult);
        }
        if (changed) {
            RuleInfoFacade facade = ServiceRegistryFactory.get(RuleInfoFacade.class);
            if (facade != null) {
                facade.subscribe(application.getName(), type, info);
            }
        }
    }
}
