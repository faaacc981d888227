/*
 * Holds one analyzer's settings and uses them to score input against attack rules. loadProperties
 * fills the fields from a flat string map under a prefix taken from the vulnerability type. It
 * then rebuilds the input exclusions, the JSON configuration and the rule matchers, in that order;
 * getProperties serializes exclusions before reading fields back out. findMatches checks the whole
 * source, or each tainted range of it separately, against allowed-list matchers, scores what is
 * left against blacklist matchers and keeps the best-scoring range. Detection and protection
 * policies combine global flags, per-application name sets and the product license status.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import lib.com.fasterxml.jackson.annotation.JsonInclude;
import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.FieldMapper;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.model.AbstractRuleChecker;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.ProductLicense.LicenseStatus;

public class AttackAnalyzer extends AbstractRuleChecker implements Cloneable, AnalyzerStatus {

	/**
	 * Global detection flag; for one application it is overridden by appNotEnabled, which switches
	 * it off, and appEnabled, which forces it on (see isPolicyApplicable).
	 */
	private boolean enabled = true;

	private boolean attackEnabled = true;

	private boolean blocking = false;

	/**
	 * Each per-application set pair holds application names: the first set forces the setting on
	 * for those apps, and the second switches the global setting off for them. A name in both sets
	 * counts as on.
	 */
	private final Set<String> appBlocking = new CopyOnWriteArraySet<>();

	private final Set<String> appNotBlocking = new CopyOnWriteArraySet<>();

	private final Set<String> appAttackEnabled = new CopyOnWriteArraySet<>();

	private final Set<String> appAttackNotEnabled = new CopyOnWriteArraySet<>();

	private final Set<String> appEnabled = new CopyOnWriteArraySet<>();

	private final Set<String> appNotEnabled = new CopyOnWriteArraySet<>();

	/**
	 * Score limits with defaults 4 and 7; CommandInjectionAnalyzer compares its summed match score
	 * with reportingThreshold.
	 */
	private double reportingThreshold = 4d;

	private double blockingThreshold = 7d;

	private boolean blockWithCaptcha = false;

	private final Set<String> appBlockWithCaptcha = new CopyOnWriteArraySet<>();

	private final Set<String> appNotBlockWithCaptcha = new CopyOnWriteArraySet<>();

	/**
	 * Serialized input exclusions
	 */
	final List<String> inputsBlackList = new ArrayList<>();

	/**
	 * Sorted class names without duplicates, grown by addExclusionRule for DO_NOT_INSTRUMENT
	 * rules; it is left out of COMMON_FIELDS, so it is never read from or written to properties.
	 */
	protected String[] instrumentationExclusions = {};

	/**
	 * Exclusion for analyzed event objects for dynamic analysis
	 */
	private final List<Exclusion> inputExclusions = new CopyOnWriteArrayList<>();

	/**
	 * Evidence allowed list
	 */
	private final List<String> evidenceWhiteList = new ArrayList<>();

	/**
	 * Evidence blacklist
	 */
	private List<String> evidenceBlackList = new ArrayList<>();

	/**
	 * Attack allowed list
	 */
	private final List<String> attackWhiteList = new ArrayList<>();

	/**
	 * Built by rebuildMatchers from attackWhiteList; the field is reassigned rather than changed,
	 * so readers see either the whole old list or the whole new one.
	 */
	private List<Matcher> attackWhiteListMatchers = Collections.emptyList();

	/**
	 * Attack blacklist
	 */
	private final List<String> attackBlackList = new ArrayList<>();

	/**
	 * Scores and descriptions are parallel by index to attackBlackList; missing entries fall back
	 * to 10 and to a Matched by text.
	 */
	private final List<String> attackBlackListScore = new ArrayList<>();

	private final List<String> attackBlackListDesc = new ArrayList<>();

	private List<Matcher> attackBlackListMatchers = Collections.emptyList();

	/**
	 * Shared result for a source without blacklist matches: score 0 and no matches.
	 */
	protected static final ScoredMatches NO_SCORE = new ScoredMatches(0, Collections.<Match>emptyList());

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * JSON text loaded as a property; previousConfiguration keeps the last text handled, so
	 * reloadConfiguration parses only when the text changes.
	 */
	String configuration = "";

	String previousConfiguration = "";

	/**
	 * Global configuration values; every read and write locks on this map.
	 */
	private final Map<String, Object> configurationData = new HashMap<>();

	/**
	 * Per-application configuration, keyed by the name value of each entry under apps.
	 */
	private Map<String, Map<String, Object>> appsConfigurationData = Collections.emptyMap();

	/**
	 * Per-application rule configurations (JSON), parallel by index to appNames.
	 */
	private final List<String> configs = new ArrayList<>();

	private final List<String> appNames = new ArrayList<>();

	/**
	 * List of fields read and written as properties
	 */
	protected static final List<Field> COMMON_FIELDS = getInstanceFields(AttackAnalyzer.class, "inputExclusions",
			"instrumentationExclusions", "appsConfigurationData", "configurationData", "previousConfiguration",
			"attackWhiteListMatchers", "attackBlackListMatchers", "raspStatus", "iastEnabled");

	private VulnerabilityType type;

	private Runnable propertiesCallBack;

	private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger("AnalyzerStatus");

	protected Logger logger = DEFAULT_LOGGER;

	/**
	 * Decodes as UTF-8; if that charset is reported unsupported it falls back to the
	 * platform-default decode, and a malformed escape such as %zz returns the input unchanged.
	 */
	protected static final UrlDecoder URL_DECODER = new UrlDecoder() {
		public String decode(String value) {
			try {
				return URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException ignore) {
				return URLDecoder.decode(value);
			} catch (IllegalArgumentException ignore) {
				return value;
			}
		}
	};

	/**
	 * Adapts decode to the Function interface so the decoder can be passed wherever a
	 * Function<String, String> is expected.
	 */
	protected abstract static class UrlDecoder implements Function<String, String> {
		public abstract String decode(String value);

		@Override
		public String apply(String value) {
			return decode(value);
		}
	}

	/**
	 * Sets the vulnerability type and uses its logger
	 */
	public void setType(VulnerabilityType type) {
		this.type = type;
		// type must not be null because its logger is read here; later log calls from this
		// analyzer go to that logger.
		this.logger = type.getLogger();
	}

	public void setPropertiesCallBack(Runnable propertiesCallBack) {
		this.propertiesCallBack = propertiesCallBack;
	}

	public Runnable getPropertiesCallBack() {
		return propertiesCallBack;
	}

	/**
	 * Loads the given properties into the listed fields
	 */
	public void loadProperties(Map<String, String> map, List<Field> properties) {
		// Without a type set through setType there is no key prefix, so nothing is loaded and the
		// callback does not run.
		if (type != null) {
			try {
				// The prefix is the lower-cased type name plus a dot, for example abc. for a type
				// printing as ABC.
				String prefix = type.toString().toLowerCase() + ".";
				FieldMapper.applyFields(properties, prefix, this, map);

				// Order matters: exclusions are rebuilt from the inputsBlackList just loaded, then
				// the JSON configuration, then matchers from the new rule lists. An exception
				// skips the remaining steps and is only logged.
				parseInputExclusions();
				reloadConfiguration();
				rebuildMatchers();
			} catch (Exception e) {
				logger.error("Error setting properties", e);
			}

			// Runs whether or not loading failed.
			if (this.propertiesCallBack != null) {
				this.propertiesCallBack.run();
			}
		}
	}

	/**
	 * Matchers are snapshots of the rule lists, so this must run after those lists are edited
	 * through their getters.
	 */
	public void rebuildMatchers() {
		attackWhiteListMatchers = buildWhiteListMatchers();
		attackBlackListMatchers = buildBlackListMatchers();
	}

	private List<Matcher> buildWhiteListMatchers() {
		List<Matcher> matchers = new ArrayList<>();

		for (String rule : attackWhiteList) {
			matchers.add(new RuleMatcher(getRule(rule)));
		}

		return matchers;
	}

	protected List<Matcher> buildBlackListMatchers() {
		List<Matcher> matchers = new ArrayList<>();

		// Example: three rules with scores ["5"] and no descriptions give scores 5, 10, 10 and
		// descriptions Matched by 0, 1 and 2. A non-numeric score throws NumberFormatException.
		for (int i = 0; i < attackBlackList.size(); i++) {
			String rule = attackBlackList.get(i);
			String desc;
			if (attackBlackListDesc.size() > i) {
				desc = attackBlackListDesc.get(i);
			} else {
				desc = "Matched by " + i;
			}

			double score;
			if (attackBlackListScore.size() > i) {
				score = Double.parseDouble(attackBlackListScore.get(i));
			} else {
				score = 10;
			}

			matchers.add(new RuleMatcher(getRule(rule), desc, score));
		}

		return matchers;
	}

	/**
	 * Parses dynamic analyzer exclusions.
	 */
	private void parseInputExclusions() {
		// Rebuilt from inputsBlackList: empty strings are skipped, and an entry that fails to
		// parse is logged and skipped without stopping the others.
		inputExclusions.clear();

		for (String ruleString : inputsBlackList) {
			try {
				if (ruleString.length() > 0) {
					Exclusion exclusionRule = mapper.readValue(ruleString, Exclusion.class);
					addExclusionRule(exclusionRule);
				}
			} catch (IOException e) {
				logger.error("Error deserializing exclusions for:" + type + " and rule:" + ruleString);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the JSON configuration data when it differs from the previous one.
	 */

	private void reloadConfiguration() {
		if (!configuration.equals(previousConfiguration)) {
			// An empty text clears both the global and the per-application data.
			if (configuration.equals("")) {
				synchronized (configurationData) {
					configurationData.clear();
					appsConfigurationData.clear();
				}
			} else {
				try {
					Map<String, Object> confMap = mapper.readValue(configuration, new TypeReference<Map<String, Object>>() {
					});
					synchronized (configurationData) {
						// parseAppsConfiguration removes the apps key from confMap, so the global
						// map never holds it.
						parseAppsConfiguration(confMap);
						configurationData.clear();
						configurationData.putAll(confMap);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error deserializing configuration for:" + type + " and config:" + configuration);
				}
			}
			// Updated even when parsing failed, so the same text is not parsed again until it
			// changes.
			previousConfiguration = configuration;
		}
	}

	private void parseAppsConfiguration(Map<String, Object> confMap) {
		// Each apps entry is stored under its name value, and a later entry with the same name
		// replaces the earlier one. A missing or empty list leaves no per-application data.
		List<Map> apps = (List<Map>) confMap.remove("apps");

		if (apps != null && apps.size() != 0) {
			Map<String, Map<String, Object>> appsData = new HashMap<>();
			for (Map appData : apps) {
				appsData.put((String) appData.get("name"), appData);
			}
			appsConfigurationData = appsData;
		} else {
			appsConfigurationData = Collections.emptyMap();
		}
	}

	/**
	 * Serializes dynamic analyzer exclusions.
	 */
	private void serializeInputExclusions() {
		// Rebuilds the serialized form from inputExclusions; NON_NULL set on the shared static
		// mapper drops null fields from the JSON and stays set for later uses of that mapper.
		inputsBlackList.clear();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		for (Exclusion dte : inputExclusions) {
			try {
				inputsBlackList.add(mapper.writeValueAsString(dte));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add filter for dynamic analysis
	 * @param exclusion
	 */
	@Override
	public void addExclusionRule(Exclusion exclusion) {
		if (exclusion != null) {

			// Only DO_NOT_INSTRUMENT rules with a non-empty class name change
			// instrumentationExclusions: the array is copied, the name added once, the list sorted
			// and the array replaced. Every non-null rule is still added to inputExclusions.
			if (exclusion.getClassName() != null && exclusion.getClassName().length() > 0
					&& Exclusion.ActionType.DO_NOT_INSTRUMENT.equals(exclusion.getActionType())) {

				List<String> exclude = new ArrayList<>(Arrays.asList(this.instrumentationExclusions));
				if (!exclude.contains(exclusion.getClassName())) {
					exclude.add(exclusion.getClassName());
				}
				Collections.sort(exclude);
				this.instrumentationExclusions = exclude.toArray(new String[0]);
			}

			inputExclusions.add(exclusion);
		}
	}

	@Override
	public void setProperties(final Map<String, String> config) {
		this.loadProperties(config, COMMON_FIELDS);
	}

	@Override
	public Map<String, String> getProperties() {
		// Serializing first makes inputsBlackList include rules added by addExclusionRule before
		// the fields are read.
		serializeInputExclusions();
		return flattenProperties(COMMON_FIELDS);
	}

	/**
	 * Reads the listed fields as properties
	 */
	public final Map<String, String> flattenProperties(List<Field> commonFields) {
		// Without a type, or when reading fails, the result is an empty map. The callback runs in
		// finally in both cases, and its own errors are only logged.
		if (type != null) {
			try {
				String prefix = type.toString().toLowerCase() + ".";
				return FieldMapper.flattenFields(commonFields, prefix, this);
			} catch (Exception e) {
				logger.error("Error getting properties", e);
			} finally {
				try {
					if (this.propertiesCallBack != null) {
						this.propertiesCallBack.run();
					}
				} catch (Exception e) {
					logger.error("Error on properties callback", e);
				}
			}
		}
		return Collections.emptyMap();
	}

	public Exclusion.ActionType resolveActionType(Exclusion.Evidence evidenceName) {
		// Keeps the highest-priority action among matching rules, and only an action ranked above
		// FULL_DETAIL replaces it; with equal priority the earlier rule stays. Example: matching
		// rules of priority 2 and 3 give the priority 3 action.
		Exclusion.ActionType action = Exclusion.ActionType.FULL_DETAIL;

		for (Exclusion rule : inputExclusions) {
			if (rule.shouldFilter(evidenceName) && rule.getActionType().getPriority() > action.getPriority()) {
				action = rule.getActionType();
				if (logger.isDebugEnabled()) {
					logger.debug("Exclusion match:" + rule.getRuleName());
				}
			}
		}

		return action;
	}

	public List<Exclusion> getState() {
		return inputExclusions;
	}

	public boolean matchesEvidenceBlackList(String name) {
		// True when the inherited matches over the two evidence lists returns any entry.
		return !matches(evidenceWhiteList, evidenceBlackList, name).isEmpty();
	}

	public List<Match> findMatches(String source, TaintedInfo<?> taintedInfo) {
		return findMatches(source, taintedInfo, true);
	}

	boolean isUntainted(TaintedInfo<?> taintedInfo) {
		// Without taint data, ranges or a value, the whole source is matched in one pass.
		return taintedInfo == null || taintedInfo.getRanges().isEmpty() || taintedInfo.getValue() == null;
	}

	protected List<Match> findMatches(String source, TaintedInfo<?> taintedInfo, boolean considerWhiteList) {
		// With false no allowed-list matchers are used, so only the blacklist decides.
		return findMatches(source, taintedInfo,
				considerWhiteList ? attackWhiteListMatchers : Collections.<Matcher>emptyList(), attackBlackListMatchers);
	}

	List<Match> findMatches(final String source, final TaintedInfo<?> taintedInfo, final List<Matcher> whiteListed,
	                        final List<Matcher> blackListed) {
		// Starts as the allowed-list sentinel, compared by identity. It stays that way only when
		// every tainted range hits the allowed list or no range is analyzed.
		List<Match> matches = WHITE_LIST_MATCHES;
		Range maxMatchRange = null;

		if (isUntainted(taintedInfo)) {
			matches = matchRules(whiteListed, blackListed, normalize(source));
		} else {
			List<Range> ranges = taintedInfo.getRanges();
			// analyze each tainted range separately
			List<String> analyzed = TaintedUtils.obtainRanges(taintedInfo, false, ranges);
			double maxMatchScore = 0;
			// ranges.get(i) is paired with the i-th analyzed string, so the two lists are matched
			// by index.
			for (int i = 0; i < analyzed.size(); i++) {
				String range = normalize(analyzed.get(i));

				List<Match> rangeWhiteListed = matchRules(whiteListed, Collections.<Matcher>emptyList(), range);

				// If contained in whiteList is not an attack
				if (rangeWhiteListed != WHITE_LIST_MATCHES) {
					ScoredMatches scoredMatches = scoreBlackList(range, blackListed);
					// The comparison is strict, so the first range with the highest score wins,
					// and a range scoring 0 only turns the sentinel into an empty list. Example:
					// ranges scoring 3, 8 and 8 keep the second range and its matches.
					if (scoredMatches.isScoreAbove(maxMatchScore)) {
						maxMatchScore = scoredMatches.score;
						maxMatchRange = ranges.get(i);
						matches = scoredMatches.matches;
					} else if (matches == WHITE_LIST_MATCHES) {
						matches = Collections.emptyList();
					}
				}
			}
		}

		// Blacklist matches get the winning tainted range attached. The allowed-list sentinel is
		// passed through so callers can tell it apart, and anything else, including the
		// no-blacklist sentinel, becomes an empty list.
		if (!matches.isEmpty() && matches != NO_BLACK_LIST_MATCHES) {
			if (maxMatchRange != null) {
				List<Match> rangeMatches = new ArrayList<>();
				for (Match match : matches) {
					rangeMatches.add(match.range(maxMatchRange));
				}
				matches = rangeMatches;
			}
		} else if (matches == WHITE_LIST_MATCHES) {
			matches = WHITE_LIST_MATCHES;
		} else {
			matches = Collections.emptyList();
		}

		return matches;
	}

	/**
	 * Get score for a source when it is not match just before (e.g. not in evidence or attack white list), helpful to be used in subclasses.
	 */
	protected ScoredMatches scoreBlackList(final String source, final List<Matcher> matchers) {
		return scoreMatches(source, matchers);
	}

	/**
	 * Get score for matches of source and matchers to be used by other analyzers.
	 */
	protected ScoredMatches scoreMatches(final String source, final List<Matcher> matchers) {
		// The source is normalized here as well, so callers may pass raw text. The score is the
		// sum of the match scores; for example, matches scoring 5 and 10 give 15.
		final List<Match> againstBlackList = matchRules(Collections.<Matcher>emptyList(), matchers, normalize(source));
		if (againstBlackList == NO_BLACK_LIST_MATCHES) {
			return NO_SCORE;
		} else {
			double score = 0.0;
			for (Match match : againstBlackList) {
				score += match.getScore();
			}
			return new ScoredMatches(score, againstBlackList);
		}
	}

	protected String normalize(String source) {
		// Lower-cases using the default locale; an override here changes what every matching step
		// sees.
		return source.toLowerCase();
	}

	/**
	 * Return true if this analyzer is enabled
	 *
	 * @return if is enabled
	 */
	public boolean isEnabled() {
		// True if either global policy is on or any application has attack protection enabled by
		// name.
		return getDetectionPolicy() != DetectionPolicy.OFF || getProtectionPolicy() != ProtectionPolicy.OFF || !appAttackEnabled.isEmpty();
	}

	@Override
	public boolean isAppEnabled(Application app) {
		return getAppDetectionPolicy(app) != DetectionPolicy.OFF || getAppProtectionPolicy(app) != ProtectionPolicy.OFF;
	}

	@Override
	public DetectionPolicy getAppDetectionPolicy(Application app) {
		// Needs a non-null app and an IAST license. Then the global flag applies unless the app is
		// excluded, and apps in appEnabled are always on.
		return app != null && isIastLicensed() && isPolicyApplicable(app, enabled, appNotEnabled, appEnabled) ? DetectionPolicy.ON : DetectionPolicy.OFF;
	}

	@Override
	public void setAppDetectionPolicy(Application app, DetectionPolicy policy) {
		// The app argument is not used; this changes the global detection flag for every
		// application.
		this.enabled = policy == DetectionPolicy.ON;
	}

	@Override
	public ProtectionPolicy getAppProtectionPolicy(Application app) {
		// Checked in order. OFF applies with no app, a disabled license or no attack protection
		// for the app. MONITOR applies when blocking does not apply or the license is not ENABLED.
		// Otherwise the captcha sets choose CAPTCHA or BLOCK, so an app in appBlocking with
		// blocking false and an ENABLED license still gets BLOCK.
		if (app == null || getLicenseStatus() == ProductLicense.LicenseStatus.DISABLED || !isPolicyApplicable(app, attackEnabled, appAttackNotEnabled, appAttackEnabled)) {
			return ProtectionPolicy.OFF;
		} else if (!isPolicyApplicable(app, blocking, appNotBlocking, appBlocking) || getLicenseStatus() != ProductLicense.LicenseStatus.ENABLED) {
			return ProtectionPolicy.MONITOR;
		} else if (isPolicyApplicable(app, blockWithCaptcha, appNotBlockWithCaptcha, appBlockWithCaptcha)) {
			return ProtectionPolicy.CAPTCHA;
		} else {
			return ProtectionPolicy.BLOCK;
		}
	}

	private boolean isPolicyApplicable(Application app, boolean generalPolicy, Set<String> exclusions, Set<String> enablePolicyApps) {
		// && binds tighter than ||, so an app in the enable set gets the policy even when the flag
		// is off or the app is also excluded. With the flag true, an app only in exclusions gets
		// false.
		return generalPolicy && !exclusions.contains(app.getName()) ||
				enablePolicyApps.contains(app.getName());
	}

	@Override
	public void setAppProtectionPolicy(Application app, ProtectionPolicy policy) {
		// The app is not used; the global protection flags change.
		this.setProtectionPolicy(policy);
	}

	@Deprecated
	@Override
	public void setEnabled(boolean enabled) {
		this.setDetectionPolicy(enabled ? DetectionPolicy.ON : DetectionPolicy.OFF);
	}

	@Override
	public void setDetectionPolicy(DetectionPolicy policy) {
		this.enabled = policy == DetectionPolicy.ON;
	}

	@Override
	public DetectionPolicy getDetectionPolicy() {
		// ON when the global flag is set or any app enables detection, and only with an IAST
		// license.
		return (!enabled && appEnabled.isEmpty()) || !isIastLicensed() ? DetectionPolicy.OFF : DetectionPolicy.ON;
	}

	@Deprecated
	@Override
	public boolean isBlocking() {
		return getProtectionPolicy().isBlock();
	}

	@Override
	public ProtectionPolicy getProtectionPolicy() {
		LicenseStatus licenseStatus = getLicenseStatus();
		// Global view: per-application sets count only by being non-empty, and captcha is read
		// from the global flag alone.
		if ((!attackEnabled && appAttackEnabled.isEmpty()) || licenseStatus == LicenseStatus.DISABLED) {
			return ProtectionPolicy.OFF;
		} else if ((!blocking && appBlocking.isEmpty()) || licenseStatus != LicenseStatus.ENABLED) {
			return ProtectionPolicy.MONITOR;
		} else if (blockWithCaptcha) {
			return ProtectionPolicy.CAPTCHA;
		} else {
			return ProtectionPolicy.BLOCK;
		}
	}

	@Override
	@Deprecated
	public void setBlocking(boolean blocking) {
		this.setProtectionPolicy(blocking ? ProtectionPolicy.BLOCK : ProtectionPolicy.MONITOR);
	}

	/**
	 * Set the protection policy
	 *
	 * @param policy the policy to apply
	 */
	@Override
	public void setProtectionPolicy(ProtectionPolicy policy) {
		// Each case sets all three global flags and leaves the per-application sets untouched. A
		// null policy throws NullPointerException.
		switch (policy) {
			case CAPTCHA:
				blockWithCaptcha = true;
				blocking = true;
				attackEnabled = true;
				break;
			case BLOCK:
				blocking = true;
				attackEnabled = true;
				blockWithCaptcha = false;
				break;
			case MONITOR:
				attackEnabled = true;
				blocking = false;
				blockWithCaptcha = false;
				break;
			case OFF:
				blocking = false;
				attackEnabled = false;
				blockWithCaptcha = false;
				break;
			default:
				break;
		}
	}

	/**
	 * @return the reportingThreshold
	 */
	public double getReportingThreshold() {
		return reportingThreshold;
	}

	/**
	 * @param reportingThreshold the reportingThreshold to set
	 */
	public void setReportingThreshold(double reportingThreshold) {
		this.reportingThreshold = reportingThreshold;
	}

	/**
	 * @return the blockingThreshold
	 */
	public double getBlockingThreshold() {
		return blockingThreshold;
	}

	/**
	 * @param blockingThreshold the blockingThreshold to set
	 */
	public void setBlockingThreshold(double blockingThreshold) {
		this.blockingThreshold = blockingThreshold;
	}

	/**
	 * These getters return the live lists; edits to the attack lists take effect only after
	 * rebuildMatchers.
	 */
	public List<String> getInputsBlackList() {
		return inputsBlackList;
	}

	public List<String> getEvidenceWhiteList() {
		return evidenceWhiteList;
	}

	public List<String> getEvidenceBlackList() {
		return evidenceBlackList;
	}

	public void setEvidenceBlackList(List<String> evidenceBlackList) {
		this.evidenceBlackList = evidenceBlackList;
	}

	public List<String> getAttackWhiteList() {
		return attackWhiteList;
	}

	public List<String> getAttackBlackList() {
		return attackBlackList;
	}

	public List<String> getAttackBlackListScore() {
		return attackBlackListScore;
	}

	public List<String> getAttackBlackListDesc() {
		return attackBlackListDesc;
	}

	public List<String> getConfigs() {
		return configs;
	}

	public List<String> getAppNames() {
		return appNames;
	}

	public boolean isBlockWithCaptcha() {
		return blockWithCaptcha;
	}

	public AttackAnalyzer cloneAnalyzer() throws CloneNotSupportedException {
		return (AttackAnalyzer) super.clone();
	}

	@SuppressWarnings("unchecked")
	public <T> T getConfigValue(String appName, String property, T fallback) {
		Map<String, Object> appConfig;
		if (appName != null && (appConfig = appsConfigurationData.get(appName)) != null && appConfig.containsKey(property)) {
			return (T) appConfig.get(property);
		}

		Object value;
		synchronized (configurationData) {
			value = configurationData.get(property);
		}
		return value == null ? fallback : (T) value;
	}

	/**
	 * Get list of non static fields declared on the clazz
	 * @param clazz the clazz to look for fields
	 * @param except fields to ignore
	 * @return A list of instance fields
	 */
	protected static List<Field> getInstanceFields(final Class<?> clazz, final String... except) {
		// Only fields declared on clazz itself, not inherited ones, are returned, each made
		// accessible so it can be read and written reflectively.
		Field[] fields = clazz.getDeclaredFields();
		List<Field> result = new ArrayList<>();
		for (Field field : fields) {
			if (!Modifier.isStatic(field.getModifiers()) && !Arrays.asList(except).contains(field.getName())) {
				field.setAccessible(true);
				result.add(field);
			}
		}
		return result;
	}

	public String toString() {
		StringBuilder r = new StringBuilder();
		r.append("detectionPolicy=").append(getDetectionPolicy()).append("\nprotectionPolicy=").append(getProtectionPolicy()).append("\n");
		// Exclusions are listed from inputsBlackList, which is filled on load or by getProperties.
		if (!inputsBlackList.isEmpty()) {
			r.append("inputExclusions\n");
			for (String json : inputsBlackList) {
				r.append("\t").append(json).append("\n");
			}
		}
		return r.toString();
	}

	private LicenseStatus getLicenseStatus() {
		// Read from MainConfig on every call, so a changed license takes effect without reloading.
		return MainConfig.getProductLicense().getProtectionStatus();
	}

	private boolean isIastLicensed() {
		return MainConfig.getProductLicense().isIastEnabled();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return cloneAnalyzer();
	}

	/**
	 * Pairs a summed score with its matches; isScoreAbove is strict, so an equal score is not
	 * above.
	 */
	protected static class ScoredMatches {
		public final double score;
		public final List<Match> matches;

		public ScoredMatches(double score, List<Match> matches) {
			this.score = score;
			this.matches = matches;
		}

		public boolean isScoreAbove(ScoredMatches other) {
			return isScoreAbove(other.score);
		}

		public boolean isScoreAbove(double otherScore) {
			return score > otherScore;
		}
	}
}
