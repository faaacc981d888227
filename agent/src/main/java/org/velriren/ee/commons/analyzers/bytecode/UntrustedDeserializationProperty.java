/*
 * Names the limits for untrusted deserialization checks, each with a string key for a property map
 * and a default value.
 */
package org.velriren.ee.commons.analyzers.bytecode;

import java.util.Map;

public enum UntrustedDeserializationProperty {
	
	MAX_TIME("maxTime", 3),
	MAX_OBJECTS("maxObjects", 0),
	MAX_HASH_CALLS("maxHashCalls", 100_000);
	
	public final String propertyName;
	public final Object defaultValue;

	private UntrustedDeserializationProperty(String propertyName, Object defaultValue) {
		this.propertyName = propertyName;
		this.defaultValue = defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	public <E> E getValue(Map<String, Object> map) {
		return (E) map.get(propertyName);
	}
	
	public <E> void setValue(Map<String, Object> map, E value) {
		map.put(propertyName, value);
	}
}
