package org.velriren.ee.agent.core.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

/**
 * Utility class to validate if the url is allowed.
 */
public class SecureUrlUtils {

	/**
	 * The logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SecureUrlUtils.class);
	
	/**
	 * Common ports.
	 */
	private static final Integer httpPort = 80;
	private static final Integer httpsPort = 443;
	
	/**
	 * Array of secured urls.
	 */
	private static final String[] secureUrls = { 
			System.getProperty("hdiv.licensing.url", "https://licensing.vendor.example/license-admin"),
			System.getProperty("hdiv.console.url"), 
			"https://vendor.example", 
			"https://nvd.nist.gov",
			"https://search.maven.org",
			"http://project.example",
			"http://p.vendor.example"
	};
	
	/**
	 * Maps a host name or IP to its allowed ports. An empty set allows any port.
	 */
	private static final HashMap<String, Set<Integer>> allowedHosts = new HashMap<String, Set<Integer>>();
	static {
		for (String url : secureUrls) {
			// An unset console URL is skipped.
			URL parsed = url != null ? parseUrl(url) : null;
			if (parsed != null) {
				addHost(parsed);
			}
		}
		
		// Add local addresses
		addLocalAddresses();
	}
	
	/**
	 * Checks if the url in the request is allowed.
	 * @param url
	 * @return boolean
	 */
	public static boolean isAllowed(String url) {
		// Expects "host:port", optionally prefixed by one '<' or '>'. Example:
		// "<vendor.example:443" is checked as host "vendor.example", port 443. The port must parse
		// as an integer when the host's set is non-empty.
		if (url.startsWith("<") || url.startsWith(">")) {
			url = url.substring(1);
		}
		String[] hostPort = splitHostPort(url);
		if (hostPort != null) {
			Set set = allowedHosts.get(hostPort[0]);
			if (set != null && (set.isEmpty() || set.contains(Integer.valueOf(hostPort[1])))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Get the host and ports from url.
	 * @param url
	 * @return string array
	 */
	private static String[] splitHostPort(String url) {
		String ret[] = new String[2];
		// Splits at the last colon, so "fe80::1:8080" gives host "fe80::1". Input with no colon is
		// never allowed.
		int idx = url.lastIndexOf(':');
		if (idx == -1) {
			return null;
		}
		ret[0] = url.substring(0, idx);
		ret[1] = url.substring(idx + 1);
		
		return ret;
	}
	
	/**
	 * Adds allowed host to the map.
	 * @param url
	 */
	private static void addHost(URL url) {
		// Without an explicit port, https uses 443, http uses 80 and other schemes use 0.
		Integer port = url.getPort() != -1 ? url.getPort() : defaultPort(url.getProtocol());
		Set ports = allowedHosts.get(url.getHost());
		if (ports == null) {
			ports = new HashSet();
			allowedHosts.put(url.getHost(), ports);
		}
		ports.add(port);
		
		// The resolved IP is also registered with the same port, so checks by address match too.
		// Resolution happens once, at class load.
		try {
			String inetAddr = InetAddress.getByName(url.getHost()).getHostAddress();
			ports = allowedHosts.get(inetAddr);
			if (ports == null) {
				ports = new HashSet();
				allowedHosts.put(inetAddr, ports);
			}
			ports.add(port);
		} catch (UnknownHostException e) {
			logger.error("SecureUrlUtils: Error getting inet address for url: " + url.getHost(), e);
		}
	}
	
	/**
	 * Adds local addresses to allowed hosts map.
	 */
	private static void addLocalAddresses() {
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				Enumeration inetAddresses = ((NetworkInterface) interfaces.nextElement()).getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					String addr = ((InetAddress) inetAddresses.nextElement()).getHostAddress();
					// Drops the scope id, e.g. "fe80::1%eth0" becomes "fe80::1".
					String addrs[] = addr.split("%");
					// An empty set allows every port on local addresses and replaces any set added
					// earlier.
					allowedHosts.put(addrs[0], new HashSet());
				}
			}
			
		} catch (SocketException e) {
			logger.error("SecureUrlUtils: Error getting local addresses.", e);
		}
	}
	
	/**
	 * Creates an URL object parsing the url string received.
	 * @param urlString
	 * @return URL: url object parsed
	 */
	private static URL parseUrl(String urlString) {
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			logger.error("Error getting information from URL: " + urlString, e);
		}
		
		return null;
	}
	
	/**
	 * Gets the default port for the given protocol.
	 * @param protocol
	 * @return Integer
	 */
	private static Integer defaultPort(String protocol) {
		if ("http".equals(protocol)) {
			return httpPort;
		} else if ("https".equals(protocol)) {
			return httpsPort;
		}
		return 0;
	}
}
