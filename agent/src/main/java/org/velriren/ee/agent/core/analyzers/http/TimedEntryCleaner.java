/*
 * Removes entries from a caller-supplied map of keys to millisecond timestamps once they are older
 * than a given number of seconds. The map is held by reference, so removals change the owner's
 * map.
 */
package org.velriren.ee.agent.core.analyzers.http;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Utility class to remove expired entries
 * </p>
 *
 */
public class TimedEntryCleaner<T> {

    /**
     * Time this cleaner was created.
     */
    private final long createdAt;

    /**
     * Entries with their timestamps
     */
    private final Map<T, Long> timestamps;

    protected TimedEntryCleaner(Map<T, Long> timestamps) {
        super();
        this.createdAt = System.currentTimeMillis();
        this.timestamps = timestamps;
    }

    protected void purgeIfDue(long seconds) {
        if (!timestamps.isEmpty()) {
            final long now = System.currentTimeMillis();
            // No purge happens until more than 10 seconds after construction; after that, every
            // call purges. For example, purgeIfDue(60) removes entries stamped over 60000 ms ago.
            if (Math.abs(createdAt - now) > 10000) {
                purgeExpired(now, seconds * 1000);
            }
        }
    }

    private void purgeExpired(long now, long ttl) {
        for (Iterator<Map.Entry<T, Long>> it = timestamps.entrySet().iterator(); it.hasNext();) {
            final Long time = it.next().getValue();

            // Math.abs means a timestamp more than ttl in the future is also removed.
            if (Math.abs(now - time) > ttl) {
                it.remove();
            }
        }
    }

}
