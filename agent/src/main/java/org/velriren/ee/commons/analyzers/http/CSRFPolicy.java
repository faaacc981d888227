/*
 * Maps the CSRF policy names found in configuration to constants, matching them by exact,
 * case-sensitive string.
 */
package org.velriren.ee.commons.analyzers.http;

/**
 * Enum for the different configuration options for the CSRF Policy.
 *
 */
public enum CSRFPolicy {
	
	WHITELIST("whitelist"),
	TOKEN("token"),
	TOKEN_WHITELIST("token_whitelist");
	
	public final String policy;
	
	private CSRFPolicy(String policy) {
		this.policy = policy;
	}

	public static CSRFPolicy policyOf(String policy) {
		for(CSRFPolicy p : values()) {
			if(p.policy.equals(policy)) {
				return p;
			}
		}
		// A null or unknown name matches no constant and ends up here, never returning null.
		throw new IllegalArgumentException("No policy of type "+ policy + " found");
	}

}
