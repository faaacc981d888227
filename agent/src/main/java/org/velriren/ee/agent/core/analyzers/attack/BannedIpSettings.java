/*
 * Holds request-rate limits plus the delay after which a banned IP is released, and reports each
 * banned IP's remaining ban time in toString. Its property map covers the inherited common fields,
 * the RequestRateSettings fields and its own field, all read and written by reflection.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BannedIpSettings extends RequestRateSettings{

	private static final List<Field> FIELDS = new ArrayList<>(COMMON_FIELDS);

	static {
		FIELDS.addAll(getInstanceFields(RequestRateSettings.class));
		FIELDS.addAll(getInstanceFields(BannedIpSettings.class));
	}

	private long ipExpirationTimeSeconds = 300;

	/**
	 * Keyed by IP, with each value read as the ban start in epoch milliseconds. The constructor
	 * keeps the given map itself, so toString shows its current content.
	 */
	private final Map<String, Long> bannedIps;

	public BannedIpSettings(Map<String, Long> bannedIps) {
		this.bannedIps = bannedIps;
	}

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

	@Override
	public String toString() {
		StringBuilder tmp = new StringBuilder();

		if (bannedIps.size() > 0) {
			tmp.append("\n\nBanned IPs:\n");
			long now = System.currentTimeMillis();
			for (Map.Entry<String, Long> bannedInfo : bannedIps.entrySet()) {
				// Example: an IP banned 100 s ago with a 300 s expiration has 200 s left, and a
				// release time already past prints 0.
				long banTime = (bannedInfo.getValue() + (ipExpirationTimeSeconds * 1000L) - now);
				long time = banTime > 0 ? (banTime/1000) : 0;

				tmp.append("\t").append(bannedInfo.getKey()).append(" release time: ").append(time).append("s\n");
			}
		}

		return super.toString() +
				"\nipExpirationTime(s)=" + ipExpirationTimeSeconds +
				tmp.toString();
	}
}
