package com.prirarex.vulnerabilities.core;

/**
 *
 *         This class contains general utilities for detecting what JVM vendor we're
 *         running on and whether or not we are running under Grails.
 *
 */
public class JvmDetector {
    private JvmDetector() {}

    /**
     * These are read once at class load, so later changes to the properties are not seen.
     */
    private static final String vendor = System.getProperty("java.vendor");
    private static final String vmName = System.getProperty("java.vm.name");
    private static final String grailsHome = System.getProperty("grails.home");

    /**
     * Checks if Vulnerabilities is running under IBM Java.
     *
     * @return whether this is IBM Java (as opposed to Sun/Oracle Java)
     */
    public static boolean isIbmJvm() {
        // Either an IBM vendor or a J9 VM name counts, and both checks are case-sensitive.
        if (vendor != null && vendor.contains("IBM")) {
            return true;
        } else if (vmName != null && vmName.contains("J9")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if Vulnerabilities is running under Grails.
     *
     * @return whether this is running under Grails
     */
    public static boolean isGrailsHome() {
        // Only the presence of grails.home is checked, not its value.
        return grailsHome != null;
    }

    /**
     * Checks if Vulnerabilities is running under JRockit.
     *
     * @return whether this is JRockit
     */
    public static boolean isJRockit() {
        // Unlike the IBM check, this match ignores case.
        if (vmName != null && vmName.toLowerCase().contains("jrockit")) {
            return true;
        }
        return false;
    }
}
