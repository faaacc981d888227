package org.velriren.ee.commons.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * List of two static caches: a concurrent shared cache followed by a plain local cache.
 */
public class CommonCache<K, V> extends ArrayList<Map<K, V>> {

    private static final Map sharedCache = new ConcurrentHashMap(128, 0.9f, 8);

    private static final Map localCache = new HashMap();

    /**
     * Every instance lists the same two static maps, so index 0 and index 1 are shared by all
     * instances.
     */
    public CommonCache() {
        this.add(sharedCache);
        this.add(localCache);
    }
}
