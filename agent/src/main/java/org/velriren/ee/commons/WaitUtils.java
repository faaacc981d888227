package org.velriren.ee.commons;

import org.velriren.ee.commons.function.BooleanSupplier;

public class WaitUtils {

    private WaitUtils() { }


    public static void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag for callers; while it stays set, later sleeps end at
            // once, so waitUntil polls without pausing.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Sleeps after every miss; maxChecks of zero or less returns false unchecked. E.g. 10 checks
     * at 100 ms wait up to one second.
     */
    public static boolean waitUntil(final BooleanSupplier searchCriterion, final long checkInterval, int maxChecks) {
        while (maxChecks > 0) {
            if (searchCriterion.getAsBoolean()) {
                return true;
            } else {
                maxChecks -= 1;
                sleepQuietly(checkInterval);
            }
        }
        return false;
    }


    /**
     * Prints a string containing a concise, human-usable description of the object.
     * 
     * @param x The object for which a string representation is wanted.
     * @return A string representation of the given object.
     */
    public static String identityString(final Object x) {
        if (x != null) {
            return x.getClass().getName() + "@" + System.identityHashCode(x);
        } else {
            return "";
        }
    }


    public static String simpleIdentityString(final Object x) {
        if (x != null) {
            return x.getClass().getSimpleName() + "@" + System.identityHashCode(x);
        } else {
            return "";
        }
    }
}
