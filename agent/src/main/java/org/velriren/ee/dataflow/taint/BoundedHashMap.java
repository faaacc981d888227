package org.velriren.ee.dataflow.taint;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velriren.ee.commons.config.ConfigProperty;

/**
 * A map that keeps at most maxSize entries, dropping the least recently used one when full.
 */
public class BoundedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private int maxSize = ConfigProperty.MAX_TAINTED_STORED.getIntValue();

    public BoundedHashMap() {
        super(16, 0.75f, true);
    }

    public BoundedHashMap<K, V> withMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
