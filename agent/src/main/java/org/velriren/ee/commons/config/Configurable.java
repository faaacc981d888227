package org.velriren.ee.commons.config;

import java.util.Map;

/**
 * Something whose settings can be read and changed as name and value pairs.
 */
public interface Configurable {

	void setProperties(Map<String, String> properties);

	Map<String, String> getProperties();
}
