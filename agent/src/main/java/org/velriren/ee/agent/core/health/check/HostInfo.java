/*
 * Holds a hostname and textual IP address for a remote peer, built from a host string, URL,
 * InetAddress or socket address. fromHost normalizes the string and resolves it via DNS, falling
 * back to a null address when resolution fails. matches compares two instances by address first,
 * then by hostname ignoring case.
 */
package org.velriren.ee.agent.core.health.check;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Bean for representing a (hostname/address) pair
 *
 */
public class HostInfo {

	private final String hostname;
	private final String address;

	HostInfo(String hostname, String address) {
		this.hostname = hostname;
		this.address = address;
	}

	public String getHostname() {
		return hostname;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return "{" +
				"hostname='" + hostname + '\'' +
				", address='" + address + '\'' +
				'}';
	}

	public boolean matches(HostInfo info) {
		if (address != null && address.equals(info.address)) {
			return true;
		}
		return hostname != null && hostname.equalsIgnoreCase(info.hostname);
	}

	public static HostInfo fromHost(String host) {

		host = normalizeHost(host);

		try {
			return fromAddress(InetAddress.getByName(host));
		} catch (UnknownHostException e) {
			return new HostInfo(host, null);
		}

	}

	public static HostInfo fromUrl(URL url) {
		return fromHost(url.getHost());
	}

	public static HostInfo fromAddress(InetAddress address) {
		return new HostInfo(address.getHostName(), address.getHostAddress());
	}

	public static HostInfo fromSocketAddress(InetSocketAddress address) {

		// use if we have an address to avoid unnecessary DNS lookups
		if (address.getAddress() != null) {
			return fromAddress(address.getAddress());
		}

		return fromHost(address.getHostName());

	}

	public static String normalizeHost(String host) {

		String hostname = host;

		try {
			String lowerCased = hostname.toLowerCase();
			if (lowerCased.startsWith("http://")
				|| lowerCased.startsWith("https://")
				|| lowerCased.startsWith("ftp://")) {
				// isolate host from protocol and path
				return new URL(hostname).getHost();
			}
		}
		catch (MalformedURLException e) {
			// ignored
		}

		// remove protocol information
		int index = hostname.indexOf("://");
		if (index >= 0) {
			hostname = hostname.substring(index+3);
		}

		// remove port and path
		String cutoffMarkers[] = new String[] {":", "/"};
		for (String m : Arrays.asList(cutoffMarkers)) {
			index = hostname.indexOf(m);
			// A marker whose first occurrence is at position 0 leaves the string uncut for that
			// marker.
			if (index > 0) {
				hostname = hostname.substring(0, index);
			}
		}

		return hostname;
	}

}
