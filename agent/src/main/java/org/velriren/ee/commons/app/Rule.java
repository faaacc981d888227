package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;

/**
 * How one kind of vulnerability is detected and stopped in an application.
 */
public interface Rule {

	/**
	 * The rule of a type that has no analyzer: off, and it ignores every change.
	 */
	Rule NO_RULE = new AbstractRule() {

		@Override
		public DetectionPolicy getDetectionPolicy() {
			return DetectionPolicy.OFF;
		}

		@Override
		public void setDetectionPolicy(DetectionPolicy policy) {
		}

		@Override
		public ProtectionPolicy getProtectionPolicy() {
			return ProtectionPolicy.OFF;
		}

		@Override
		public void setProtectionPolicy(ProtectionPolicy policy) {
		}
	};

	boolean isEnabled();

	void setEnabled(boolean enabled);

	@Deprecated
	boolean isBlocking();

	@Deprecated
	void setBlocking(boolean blocking);

	DetectionPolicy getDetectionPolicy();

	void setDetectionPolicy(DetectionPolicy policy);

	ProtectionPolicy getProtectionPolicy();

	void setProtectionPolicy(ProtectionPolicy policy);
}
