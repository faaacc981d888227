package org.velriren.ee.commons.analyzers;

/**
 * Thrown to stop a request that carries an attack.
 */
public interface AttackBlocked {

	boolean isCaptcha();

	void withCaptcha();
}
