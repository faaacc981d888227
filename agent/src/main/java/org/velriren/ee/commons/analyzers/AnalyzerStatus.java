/*
 * Combines the detector status, rule and configuration contracts with detection and protection
 * policies, each held both globally and per Application, plus exclusion rules.
 */
package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Rule;
import org.velriren.ee.commons.config.Configurable;

/**
  * Monitoring and execution status of an analyzer
  */
public interface AnalyzerStatus extends DetectorStatus, Rule, Configurable {

    DetectionPolicy getAppDetectionPolicy(Application app);

    void setAppDetectionPolicy(Application app, DetectionPolicy policy);

    @Override
    DetectionPolicy getDetectionPolicy();
	
	@Override
	ProtectionPolicy getProtectionPolicy();
	
	@Override
	void setProtectionPolicy(ProtectionPolicy policy);
	
	void addExclusionRule(Exclusion rule);

    ProtectionPolicy getAppProtectionPolicy(Application app);

    void setAppProtectionPolicy(Application app, ProtectionPolicy policy);

    /**
     * Analyzers.getAnalyzers uses this check instead of isEnabled whenever a current application
     * is known.
     */
    boolean isAppEnabled(Application app);
}
