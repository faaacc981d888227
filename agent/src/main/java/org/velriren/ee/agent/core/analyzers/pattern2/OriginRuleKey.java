package org.velriren.ee.agent.core.analyzers.pattern2;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;

/**
 * A {@link PatternGroup} that can also be bound to the origin of the value (parameter, header, JSON...). Without an
 * origin it applies to values of any origin.
 */
public class OriginRuleKey extends PatternGroup {

    private VulnerabilityOriginType origin;

    public void setOrigin(VulnerabilityOriginType origin) {
        this.origin = origin;
    }

    public boolean matches(String urlPath, String parameter, VulnerabilityOriginType valueOrigin) {
        return (origin == null || origin == valueOrigin) && matches(urlPath, parameter);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (origin == null ? 0 : origin.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && origin == ((OriginRuleKey) obj).origin;
    }
}
