package org.velriren.ee.agent.core.analyzers.attack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IpBlockSettings extends RequestRateSettings {

	private static final List<Field> FIELDS = new ArrayList<>(COMMON_FIELDS);

	static {
		FIELDS.addAll(getInstanceFields(RequestRateSettings.class));
		FIELDS.addAll(getInstanceFields(IpBlockSettings.class));
	}

	/**
	 * The default is 600 s, which is independent of the 300 s default in BannedIpSettings.
	 */
	private long ipExpirationTimeSeconds =  600;

	/**
	 * Request rules (JSON) counted per time window, and their names by index.
	 */
	private final List<String> windowRules = new ArrayList<>();

	private final List<String> windowRuleNames = new ArrayList<>();

	/**
	 * Rules (JSON) whose matching requests are exempt from the window rules.
	 */
	private final List<String> blacklistRules = new ArrayList<>();

	@Override
	public void setProperties(Map<String, String> props) {
		loadProperties(props, FIELDS);
	}

	@Override
	public Map<String, String> getProperties() {
		return flattenProperties(FIELDS);
	}

	public long getIpExpirationTimeSeconds() {
		return ipExpirationTimeSeconds;
	}

	public void setIpExpirationTimeSeconds(long ipExpirationTimeSeconds) {
		this.ipExpirationTimeSeconds = ipExpirationTimeSeconds;
	}

	public List<String> getWindowRules() {
		return windowRules;
	}

	public List<String> getWindowRuleNames() {
		return windowRuleNames;
	}

	public List<String> getBlacklistRules() {
		return blacklistRules;
	}

	/**
	 * Empty on purpose, so this class and its subclasses build no matchers here.
	 */
	@Override
	public void rebuildMatchers() {}
}
