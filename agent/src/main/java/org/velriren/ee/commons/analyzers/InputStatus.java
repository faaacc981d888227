/*
 * Per input type status: whether any detection is active, plus a configurable application
 * detection policy.
 */
package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.config.Configurable;

public interface InputStatus extends DetectorStatus, Configurable {

    boolean isAnyDetectionActive();
	DetectionPolicy getAppDetectionPolicy();
    
    void setAppDetectionPolicy(DetectionPolicy policy);
    
}
