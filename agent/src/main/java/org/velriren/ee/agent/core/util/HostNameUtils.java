/*
 * Returns the local host name, or logs an error and returns null when the local host cannot be
 * resolved.
 */
package org.velriren.ee.agent.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

public class HostNameUtils {
	
	private static Logger logger = LoggerFactory.getLogger(HostNameUtils.class);

	public static String getHostName() {
		String hostname = null;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.error("Error getting host name", e);
		}
		return hostname;
	}
}
