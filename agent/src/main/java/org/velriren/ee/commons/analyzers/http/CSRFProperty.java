/*
 * Names the configuration keys of the CSRF settings, with typed get and put helpers on a shared
 * property map.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.Map;

public enum CSRFProperty {
	
	POLICY("policy"),
	SAME_DOMAIN_MANDATORY("sameDomainMandatoryCSRF"),
	BLOCK_GETS("CSRFBlockGETs"),
	INLINE("inlineCSRFToken"),
	TOKEN_NAME("CSRFTokenName"),
	TOKEN_VALUE("CSRFTokenValue");

	public final String propertyName;

	private CSRFProperty(String propertyName) {
		this.propertyName = propertyName;
	}
	
	@SuppressWarnings("unchecked")
	public <E> E getValue(Map<String, Object> map) {
		return (E) map.get(propertyName);
	}
	
	public <E> void setValue(Map<String, Object> map, E value) {
		map.put(propertyName, value);
	}
}
