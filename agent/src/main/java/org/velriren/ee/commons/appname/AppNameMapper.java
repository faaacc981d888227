/*
 * Rewrites an application name using the MANDATORY_APP_NAME setting. If the setting is absent, the
 * name is returned unchanged.
 */
package org.velriren.ee.commons.appname;

import org.velriren.ee.commons.config.ConfigProperty;

public class AppNameMapper {

	/**
	 * Resolves name from configuration entry MANDATORY_APP_NAME.
	 */
	public static String map(String name) {
		if (ConfigProperty.MANDATORY_APP_NAME.isConfigured()) {
			// A value without ':' replaces every name, whatever was passed in.
			String configurationContextPath = ConfigProperty.MANDATORY_APP_NAME.getValue();
			
			// transformation not requested
			if (!configurationContextPath.contains(":")) return configurationContextPath;
			
			// transformation requested
			String[] chunks = configurationContextPath.split(";");
			// Entries are split on ';' and then ':', and the first whose left side equals the name
			// exactly (no trimming) wins. E.g. "shop:store;admin:backoffice" maps "admin" to
			// "backoffice"; "blog" matches nothing and comes back as is.
			for (String entry : chunks) {
				String[] split = entry.split(":");
				if (split[0].equals(name)) {
					return split[1];
				}
			}
		}
		return name;
	}
}
