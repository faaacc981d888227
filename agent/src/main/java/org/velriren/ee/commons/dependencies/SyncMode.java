package org.velriren.ee.commons.dependencies;

/**
 * Represent a synchronization mode for execute a scan task
 */
public enum SyncMode {

    /**
     * Complete synchronization
     */
    COMPLETE,

    /**
     * Synchronization only when required
     */
    IF_REQUIRED;

    /**
     * @return list of enum values
     */
    public static SyncMode[] getValues() {
        // Callers get their own copy, so changing the returned array never affects the constants.
        return values().clone();
    }

    /**
     * @param value value to parse
     * @return the enum value.
     */
    public static SyncMode parse(String value) {
        // The name must match exactly, case included; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return Enum.valueOf(SyncMode.class, value);
    }
}
