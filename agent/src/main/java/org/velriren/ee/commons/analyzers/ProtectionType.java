package org.velriren.ee.commons.analyzers;

/**
 * How an analyzer can stop an attack.
 */
public enum ProtectionType {

	NONE, BLOCK, CAPTCHA, PATCH
}
