/*
 * Holds a server address, port and timeout that are filled only by reflective property loading
 * through FIELDS and read back through plain getters.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerSettings extends AttackAnalyzer {

	private static final List<Field> FIELDS = new ArrayList<>(COMMON_FIELDS);

	static {
		FIELDS.addAll(getInstanceFields(ServerSettings.class));
	}

	/**
	 * Until properties are loaded these stay null, 0 and 0.
	 */
	@SuppressWarnings("unused") // Assigned through reflection
	private String serverIP;
	@SuppressWarnings("unused")
	private int port;
	@SuppressWarnings("unused")
	private int timeout;

	@Override
	public void setProperties(Map<String, String> props) {
		loadProperties(props, FIELDS);
	}

	@Override
	public Map<String, String> getProperties() {
		return flattenProperties(FIELDS);
	}

	public String getServerIP() {
		return serverIP;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}
}
