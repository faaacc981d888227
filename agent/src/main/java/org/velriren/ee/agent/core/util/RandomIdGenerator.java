package org.velriren.ee.agent.core.util;

import java.security.SecureRandom;

/**
 * Provides id-values calculated randomly.
 */
public final class RandomIdGenerator {

	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * Returns a random id.
	 * @return String
	 */
	public static String randomId() {
		// Signed decimal of a 64-bit value. It may start with '-' and is at most 20 characters.
		return String.valueOf(random.nextLong());
	}
}
