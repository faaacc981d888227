/*
 * Base InputStatus with no configuration: properties are ignored and read back empty, and setting
 * the policy does nothing.
 */
package org.velriren.ee.commons.analyzers;

import java.util.Collections;
import java.util.Map;

public abstract class InputStatusImpl implements InputStatus {

    public void setProperties(Map<String, String> properties) {
    }

    public Map<String, String> getProperties() {
        return Collections.emptyMap();
    }

    public void setAppDetectionPolicy(DetectionPolicy appDetectionPolicy) {
        
    }

}
