package org.velriren.ee.license;

/**
 *
 * The enumeration for all registered features.
 *
 */
public enum LicensedFeatures {
    ONLINE,
    /** Number of apps which can be protected */
    APPS_MAX,
    /** Number of instances which can be protected */
    INSTANCES_MAX,
    /** Expiration date (if any) */
    EXPIRATION_DATE,
    /** Different features that can be enabled/disabled */
    IAST_ENABLED,
    RASP_ENABLED,
    ATTACK_DETAIL,
    CONSOLE_COMMS,
    ADVANCED_AGENT_CONFIG,
    CUSTOM_INPUT_VALIDATION_IN_AGENT,
    TRIAL_NUM_VUL_,
    /** strings (separated by commas) representing the names of apps that are allowed */
    APPS,
    /** strings (separated by commas) representing the instance IDs of servers that are allowed */
    INSTANCES,
    /** strings (separated by commas) representing the uuids of server instances that are allowed */
    INSTANCES_UUID,
    UNKNOWN;
    /**
     * Sentinel for the max counts: no limit.
     */
    public static final int UNLIMITED = -1;

    public boolean isEqual(ProductLicense.ProductFeature feature) {
        return isEqual(feature.getName());
    }

    public boolean isEqual(String featureName) {
        return matchesFeature(featureName, this);
    }

    static boolean matchesFeature(String featureName, LicensedFeatures feature) {
        return matchesName(featureName, feature.name());
    }

    static boolean matchesName(String featureNameParsed, String featureName) {
        // Matches the exact name or "NAME=value". "APPS_MAX=5" matches APPS_MAX but not APPS,
        // because "APPS=" is required.
        return featureNameParsed.equals(featureName) || featureNameParsed.startsWith(featureName + '=');
    }

    /**
     * Returns the first match in declaration order, or UNKNOWN. featureName must be non-null.
     */
    public static LicensedFeatures get(String featureName) {
        for (LicensedFeatures feature : values()) {
            if (matchesFeature(featureName, feature)) {
                return feature;
            }
        }
        return UNKNOWN;
    }
}
