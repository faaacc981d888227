package org.velriren.ee.commons.dependencies;

/**
 * Represent the maven artifact format
 */
public enum ArtifactFormat {

	/**
	 * Java format
	 */
	JAVA,

	/**
	 * File format
	 */
	FILE;

	/**
	 * @return list of enum values
	 */
	public static ArtifactFormat[] getValues() {
		// Callers get their own copy, so changing the returned array never affects the constants.
		return values().clone();
	}

	/**
	 * @param value value to parse
	 * @return the enum value.
	 */
	public static ArtifactFormat parse(String value) {
		// The name must match a constant exactly, case included; anything else throws
		// IllegalArgumentException.
		return Enum.valueOf(ArtifactFormat.class, value);
	}

}
