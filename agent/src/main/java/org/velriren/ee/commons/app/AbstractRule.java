/*
 * Maps the boolean blocking and enabled views onto the protection and detection policies that
 * subclasses store, so both views read and write the same state.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;

public abstract class AbstractRule implements Rule {

	@Override
	@Deprecated
	public void setBlocking(boolean blocking) {
		// false maps to MONITOR, and only BLOCK reads back as blocking.
		setProtectionPolicy(blocking ? ProtectionPolicy.BLOCK : ProtectionPolicy.MONITOR);
	}

	@Override
	@Deprecated
	public boolean isBlocking() {
		return getProtectionPolicy() == ProtectionPolicy.BLOCK;
	}

	@Override
	public boolean isEnabled() {
		return getDetectionPolicy() == DetectionPolicy.ON;
	}

	@Override
	public void setEnabled(boolean enabled) {
		setDetectionPolicy(enabled ? DetectionPolicy.ON : DetectionPolicy.OFF);
	}
}
