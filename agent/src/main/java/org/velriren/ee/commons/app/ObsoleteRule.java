/*
 * Adapts a Rule to the detection and protection policy calls. The constructor probes
 * getProtectionPolicy once. If the probe throws anything, the wrapper runs in legacy mode and maps
 * policies onto the rule's enabled and blocking flags; otherwise each call goes straight through
 * to the rule.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;

public class ObsoleteRule extends AbstractRule {

    Rule rule;

    boolean legacy;

    public ObsoleteRule(Rule rule) {
        this.rule = rule;
        try {
            rule.getProtectionPolicy();
        } catch (Throwable e) {
            legacy = true;
        }
    }

    public DetectionPolicy getDetectionPolicy() {
        return legacy ? (rule.isEnabled() ? DetectionPolicy.ON : DetectionPolicy.OFF) : rule.getDetectionPolicy();
    }

    public void setDetectionPolicy(DetectionPolicy p) {
        if (legacy) {
            // Legacy rules know only on or off, so any policy other than ON disables the rule.
            rule.setEnabled(p == DetectionPolicy.ON);
        } else {
            rule.setDetectionPolicy(p);
        }
    }

    public ProtectionPolicy getProtectionPolicy() {
        return legacy ? (rule.isBlocking() ? ProtectionPolicy.BLOCK : ProtectionPolicy.MONITOR) : rule.getProtectionPolicy();
    }

    public void setProtectionPolicy(ProtectionPolicy p) {
        if (legacy) {
            switch (p) {
                case BLOCK:
                    rule.setBlocking(true);
                    break;
                case MONITOR:
                    rule.setBlocking(false);
                    break;
                // A legacy rule has no off state for protection, so OFF is reported on stderr and
                // falls back to monitoring.
                case OFF:
                    System.err.println("Old rule cannot be set to OFF");
                    rule.setBlocking(false);
                    break;
            }
        } else {
            rule.setProtectionPolicy(p);
        }
    }
}
