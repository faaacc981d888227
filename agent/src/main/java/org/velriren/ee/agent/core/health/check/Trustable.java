package org.velriren.ee.agent.core.health.check;

/**
 * Interface for checking whether something can be trusted and/or enabled
 *
 */
public interface Trustable {
	/**
	 * Trust and enablement are reported separately.
	 */
	boolean isTrusted();
	boolean isEnabled();
}
