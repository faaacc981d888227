package org.velriren.ee.agent.core.analyzers.attack;

import java.net.URL;

import org.velriren.ee.commons.function.Function;

/**
 * 
 * Domain extractor ( used for example by Whitelisting ) but also determines if
 * the link is a valid abs url.
 * 
 */
final class HostExtractor implements Function {

	private static final HostExtractor instance = new HostExtractor();

	private HostExtractor() {
	}

	public Object apply(Object e) {
		try {
			return new URL((String) e).getHost();
		} catch (Exception ex) {
			// this is not a valid link
		}

		return null;
	}

	public static Function getInstance() {
		return instance;
	}

}
