/*
 * A named wrapper that pairs a string name with a map of string keys to values, returning both as
 * given.
 */
package org.velriren.ee.agent.core.health;

import java.util.Map;

public class NamedMap<E> {

    private final Map<String, E> entries;

    private final String name;

    public NamedMap(String name, Map<String, E> entries) {
        this.name = name;
        this.entries = entries;
    }

    public Map<String, E> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }
}
