/*
 * Per-input-type detection switch that registerDefaults puts into the shared Inputs map, with two
 * application name lists that refine the global flag. Properties are applied and flattened under
 * the type's baseKey prefix through the reflective COMMON_FIELDS list. The policy for the current
 * request's application is computed from the flag and the two lists.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.FieldMapper;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.InputStatus;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;

public class OriginInputStatus implements InputStatus {

	private final VulnerabilityOriginType type;
	private boolean enabled = true;

	/**
	 * Names of applications with detection on even when the global flag is off; appNotEnabled
	 * names applications left out while the flag is on.
	 */
	private final List<String> appEnabled = new ArrayList<>();
	private final List<String> appNotEnabled = new ArrayList<>();

	protected Logger logger = LoggerFactory.getLogger("InputStatus");

	protected static final List<Field> COMMON_FIELDS = AttackAnalyzer.getInstanceFields(OriginInputStatus.class);

	/**
	 * Puts one new instance per type into the shared map, replacing any earlier entry for that
	 * type; RMI and SOAP start disabled and the others enabled.
	 */
	public static void registerDefaults() {
		registerInputs(true, VulnerabilityOriginType.DATABASE, VulnerabilityOriginType.HEADER, VulnerabilityOriginType.JSON,
				VulnerabilityOriginType.MULTIPART_PARAMETER, VulnerabilityOriginType.PARAMETER,
				VulnerabilityOriginType.PATH_VARIABLE, VulnerabilityOriginType.REQUEST_BODY, VulnerabilityOriginType.UNKNOWN,
				VulnerabilityOriginType.SESSION);
		registerInputs(false, VulnerabilityOriginType.RMI, VulnerabilityOriginType.SOAP);
	}

	private static void registerInputs(boolean enabled, VulnerabilityOriginType... types) {
		Map<org.velriren.ee.commons.app.model.VulnerabilityOriginType, InputStatus> inputs = Inputs.getInputs();
		for (VulnerabilityOriginType type : types) {
			inputs.put(type, new OriginInputStatus(type, enabled));
		}
	}

	public OriginInputStatus(VulnerabilityOriginType type, boolean enabled) {
		this.type = type;
		this.enabled = enabled;
	}

	/**
	 * A null type skips loading, and a reflective failure is logged instead of thrown.
	 */
	public void loadProperties(Map<String, String> configuration, List<Field> fields) {
		if (type != null){
			try {
				FieldMapper.applyFields(fields, type.baseKey(), this, configuration);
			} catch (Exception e) {
				logger.error("Error setting properties", e);
			}
		}
	}

	@Override
	public void setProperties(Map<String, String> configuration) {
		loadProperties(configuration, COMMON_FIELDS);
	}

	@Override
	public Map<String, String> getProperties() {
		return readProperties(COMMON_FIELDS);
	}

	public final Map<String, String> readProperties(List<Field> fields) {
		if (type != null) {
			try {
				return FieldMapper.flattenFields(fields, type.baseKey(), this);
			} catch (Exception e) {
				logger.error("Error getting properties", e);
			}
		}
		// Reached for a null type or after a failure; the returned empty map cannot be modified.
		return Collections.emptyMap();
	}

	@Override
	public boolean isAnyDetectionActive() {
		return enabled || !appEnabled.isEmpty();
	}

	@Override
	public DetectionPolicy getAppDetectionPolicy() {
		return isEnabledForApp(enabled, appNotEnabled, appEnabled) ? DetectionPolicy.ON : DetectionPolicy.OFF;
	}

	@Override
	public void setAppDetectionPolicy(DetectionPolicy detectionPolicy) {
		// Only the global flag changes, and the application lists keep refining it.
		enabled = detectionPolicy == DetectionPolicy.ON;
	}

	/**
	 * Example: with the flag on and appNotEnabled [a], app a is off and app b is on; with the flag
	 * off and appEnabled [c], only c is on. Without a current application, the global flag
	 * decides.
	 */
	private boolean isEnabledForApp(boolean enabledForAll, List<String> appNames, List<String> appEnabledNames) {

		if (appNames.isEmpty() && appEnabledNames.isEmpty()) {
			return enabledForAll;
		} else {
			Application application = ContextHolder.getApplication();
			if (application != null) {
				return (enabledForAll && !appNames.contains(application.getName())) || appEnabledNames.contains(application.getName());
			}

			return enabledForAll;
		}

	}

}
