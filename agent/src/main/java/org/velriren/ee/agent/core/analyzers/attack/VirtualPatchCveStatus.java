/*
 * Works out which CVE byte-code patches are active for which applications from the inherited
 * window rules, and answers isPatchEnabled from that result. refreshCveStatus looks for CVE
 * display names in the rule names and parses the matching JSON rules. It then replaces, in one
 * assignment, the static map that all instances share. isPatchEnabled reads that map for the
 * current or resolved application.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.com.fasterxml.jackson.annotation.JsonAutoDetect;
import lib.com.fasterxml.jackson.databind.DeserializationFeature;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import libv.org.apache.commons.lang3.StringUtils;

import org.velriren.ee.agent.core.analyzers.instrument.virtualpatch.CvePatchType;
import org.velriren.ee.commons.appname.AppNameResolverImpl;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.Rule;

public class VirtualPatchCveStatus extends IpBlockSettings {

	/**
	 * Maps each CVE to the apps it covers; an empty list means every app.
	 */
	private static Map<CvePatchType, List<String>> cveAppStatus =  new HashMap<>();

	private static final Logger logger = LoggerFactory.getLogger("VirtualPatchCVEStatus");

	private final ObjectMapper objectMapper;

	public VirtualPatchCveStatus() {
		objectMapper = new ObjectMapper();
		// Rule's private fields are filled directly, and unknown JSON properties are ignored.
		objectMapper.setVisibility(objectMapper.getVisibilityChecker()
				.withFieldVisibility(JsonAutoDetect.Visibility.ANY));
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public Set<CvePatchType> getConfiguredCves() {
		// Returns the key set of the map current at call time; a later refresh installs a new map,
		// and this set does not follow it.
		return cveAppStatus.keySet();
	}

	public boolean refreshCveStatus() {
		boolean result = false;
		HashMap<CvePatchType, List<String>> cveStatus = new HashMap<>();
		try {
			// windowRules and windowRuleNames must line up by index. A parse failure is logged,
			// returns false and keeps the previous status, because the new map is only installed
			// after the whole loop.
			for (int i = 0; i < getWindowRuleNames().size(); i++) {
				for (CvePatchType cvePatchType : CvePatchType.all()) {
					if (StringUtils.containsIgnoreCase(getWindowRuleNames().get(i), cvePatchType.getDisplayName())) {
						org.velriren.ee.commons.app.model.Rule rule = objectMapper.readValue(getWindowRules().get(i), org.velriren.ee.commons.app.model.Rule.class);

						if (rule != null && rule.isByteCodePatch()) {
							addAppName(cvePatchType, rule.getAppName(), cveStatus);
							break; // when found a match the loop should not continue
						}
					}
				}
			}
			setCveAppStatus(cveStatus);
			result = true;
		} catch (IOException e) {
			logger.error("Error parsing VirtualPatch configuration ", e);
			result = false;
		}

		return result;
	}

	private void addAppName(CvePatchType cve, String appName, Map<CvePatchType, List<String>> cveStatus) {
		List<String> values = new ArrayList<>();

		// Null appName means all apps should have the patch active
		if (appName == null) {
			cveStatus.put(cve, values);
			return;
		}

		if (cveStatus.containsKey(cve)) {
			// Example: a null-app rule gives [], a following rule for app x appends to make [x],
			// and a later null-app rule resets it to [].
			cveStatus.get(cve).add(appName);
		} else {
			values.add(appName);
			cveStatus.put(cve, values);
		}
	}

	public static boolean isPatchEnabled(CvePatchType cve) {
		boolean result = false;

		// Without an application in context, the name resolved for path / is used.
		String appName = ContextHolder.getApplication() == null ?
				new AppNameResolverImpl().resolveApp("/",
						"").getName() : ContextHolder.getApplication().getName();
		if (cveAppStatus.containsKey(cve)) {
			result = cveAppStatus.get(cve).isEmpty() || cveAppStatus.get(cve).contains(appName);
		}

		return result;
	}

	protected static void setCveAppStatus(HashMap<CvePatchType, List<String>> cveAppStatus) {
		VirtualPatchCveStatus.cveAppStatus = (Map<CvePatchType, List<String>>) cveAppStatus.clone();
	}

	static class AppNameHolder {
		private String appName;

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}
	}
}
