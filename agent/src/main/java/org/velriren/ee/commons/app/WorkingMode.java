/*
 * Chooses default values for several feature switches and a database row limit from the current
 * mode. Each default can be overridden by a system property named with the working-mode prefix
 * plus the feature name. Every getter reads its property again on each call, so a changed system
 * property takes effect on the next call.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.config.ConfigProperty;

/**
 * The application working mode selects the defaults of several HDIV features. Each of them can be overridden with a
 * "hdiv.workingMode." system property.
 */
public enum WorkingMode {

    FULL_DETECTION, NORMAL, PRODUCTION;

    /**
     * Resolves the mode from configuration; a name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static WorkingMode valueOf() {
        return valueOf(ConfigProperty.HDIV_WORKING_MODE.getValue());
    }

    public boolean sqlQueryCache() {
        return getBooleanProperty("sqlQueryCache", this == PRODUCTION);
    }

    public boolean includeDisabledAnalyzers() {
        return getBooleanProperty("includeDisabledAnalyzers", this == FULL_DETECTION);
    }

    public boolean reportAttackPayloads() {
        return getBooleanProperty("reportAttackPayloads", this != PRODUCTION);
    }

    public boolean healthReportsEnabled() {
        return getBooleanProperty("healthReports", this != PRODUCTION);
    }

    public boolean filterRepeatedVulnerabilities() {
        return getBooleanProperty("filterRepeatedVulnerabilities", this == PRODUCTION);
    }

    public boolean filterRequests() {
        return getBooleanProperty("filterRequests", this == PRODUCTION);
    }

    public boolean duplicateXSSEscaping() {
        return getBooleanProperty("duplicateXSSEscaping", this != PRODUCTION);
    }

    /**
     * Defaults are 1 for PRODUCTION, Integer.MAX_VALUE for FULL_DETECTION and 10 for NORMAL, but
     * all three read one property, so a single override applies to every mode.
     */
    public int getMaxResultSetRows() {
        switch (this) {
            case PRODUCTION:
                return getIntProperty("maxDBRowsTainted", 1);
            case FULL_DETECTION:
                return getIntProperty("maxDBRowsTainted", Integer.MAX_VALUE);
            default:
                return getIntProperty("maxDBRowsTainted", 10);
        }
    }

    private boolean getBooleanProperty(String name, boolean defaultVal) {
        // Only "true", in any letter case, yields true; any other override value reads as false.
        return Boolean.parseBoolean(getStringProperty(name, defaultVal));
    }

    private int getIntProperty(String name, int defaultVal) {
        // A non-numeric override makes parseInt throw NumberFormatException.
        return Integer.parseInt(getStringProperty(name, defaultVal));
    }

    private String getStringProperty(String name, Object defaultVal) {
        // The default is turned into a string so booleans and ints share one lookup; for example,
        // NORMAL with no override yields "10" for maxDBRowsTainted.
        return System.getProperty("hdiv.workingMode." + name, String.valueOf(defaultVal));
    }

}
