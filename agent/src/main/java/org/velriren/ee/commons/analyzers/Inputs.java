/*
 * Static registry of an InputStatus for each VulnerabilityOriginType. Lookups for unregistered
 * types fall back to a default that reports detection active and policy ON, so those types are
 * both instrumented and tainted.
 */
package org.velriren.ee.commons.analyzers;

import java.util.EnumMap;
import java.util.Map;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;

public class Inputs {

    private static Map<VulnerabilityOriginType, InputStatus> statusByType = new EnumMap<VulnerabilityOriginType, InputStatus>(VulnerabilityOriginType.class);

	private static final InputStatus defaultStatus = new InputStatusImpl() {

		@Override
		public boolean isAnyDetectionActive() {
			return true;
		}

		@Override
		public DetectionPolicy getAppDetectionPolicy() {
			return DetectionPolicy.ON;
		}

	};

    /**
     * @return all the inputs present on the map
     */
    public static Map<VulnerabilityOriginType, InputStatus> getInputs() {
        // Returns the live map, not a copy, so entries put through it change later lookups.
        return statusByType;
    }

    public static boolean shouldInstrument(VulnerabilityOriginType originType) {
        return get(originType).isAnyDetectionActive();
    }

    public static boolean shouldTaint(VulnerabilityOriginType originType) {
    	return get(originType).getAppDetectionPolicy() == DetectionPolicy.ON;
    }
    
    public static InputStatus get(VulnerabilityOriginType originType) {
    	final InputStatus inputStatus = statusByType.get(originType);
		return inputStatus != null? inputStatus: defaultStatus;
    }
}
