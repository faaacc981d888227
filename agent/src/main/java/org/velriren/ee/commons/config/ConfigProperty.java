/*
 * Defines every agent setting as an enum constant that holds a prefixed property name, an optional
 * legacy name, a default stored as text, allowed options, a group, an impact label and an optional
 * update listener. Values are read from and written to the JVM system properties, or to a private
 * Properties object when those cannot be reached, so any code in the process sees the same
 * settings. When the class loads, it applies testing-mode overrides, copies an env.properties file
 * into the properties, and then runs startup checks. Those checks fix up the config directory,
 * migrate legacy names, fire listeners for values that differ from their defaults and check the
 * server name.
 */
package org.velriren.ee.commons.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.RandomStrings;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Each constant's constructor arguments are evaluated when the enum is first loaded, so helper
 * calls such as the listener factories and random defaults run once per class load.
 */
public enum ConfigProperty {
	/**
	 * The logger updater restarts logging whenever this level changes; the trailing array lists
	 * the levels offered as options.
	 */
	TRACE_CONSOLE_LEVEL("console.level", Impact.MEDIUM, Group.LOGGING, "Console tracing level, WARNING is the recomended value",
			getLoggerUpdater(), Level.SEVERE, ConfigOptions.logLevels),
	TRACE_FILE_LEVEL("file.level", Impact.MINOR, Group.LOGGING, "File tracing level, FINE/INFO is the recomended value", getLoggerUpdater(),
			Level.INFO, ConfigOptions.logLevels),
	CACHE_DEBUG("cache.debug", Impact.MEDIUM, Group.LOGGING, "Activates Hdiv Page cache level traces", false),
	DEBUG_DOUBLE_OUTPUT("double.output.error", Impact.LOW, Group.LOGGING,
			"Activates debugging info for outputStream/writer parallel usage", false),
	DATAFLOW_TRACE_PROPAGATION("dataflow.propagation.count.enabled", Impact.LOW, Group.LOGGING,
			"Deactivates tainted object propagation count", false),
	ESCAPE_FUNCTION_DEBUG("escape.function.debug", Impact.LOW, Group.LOGGING, "Activate escape function debug", false),
	ESCAPE_FUNCTION_DATA("escape.function.data", Impact.NONE, Group.LOGGING, "Escape text to find", "&lt;script&gt;hdiv-debug"),
	LOG_FILE_LOCATION("log.file.location", Impact.NONE, Group.LOGGING, "Mandatory log file location", (String) null),
	LOG_APPEND("log.append", Impact.NONE, Group.LOGGING, "Always append log file", false),
	LOG_GRANULARITY("log.granularity", Impact.NONE, Group.INTERNAL, "Log date granularity", 100),
	LOG_CLASSES("log.classes", Impact.MEDIUM, Group.LOGGING, "Save instrumented classes", false),
	LOG_THROWABLES("log.throwables", Impact.MEDIUM, Group.LOGGING, "Log all generated throwables", false),
	/**
	 * The first argument after the description is the update listener, "NONE" is the default and
	 * the remaining strings are the allowed options.
	 */
	LOG_CALLS("log.calls", Impact.MEDIUM, Group.LOGGING, "Trace agent calls", Applications.profileDetection(), "NONE", "FULL", "FAST", "NONE"),
	LOG_HTTP_CALLS("log.http.calls", Impact.VARIABLE, Group.LOGGING, "Log http call details", null, Boolean.FALSE,
			new Object[] { Boolean.TRUE, Boolean.FALSE }),
	/**
	 * The default is the agent path; ensureConfigDir later appends a server-name subfolder to it
	 * at startup.
	 */
	HDIV_CONFIG_DIR("config.dir", Impact.NONE, Group.GENERAL, "Configuration dir for the license and vulnerabilities", IOUtils.getAgentPath()),
	AGENT_AVAILABLE("agent.available", Impact.NONE, Group.GENERAL, "Flag indicating that agent is present", AgentType.NO_AGENT),
	AGENT_VERSION("agent.version", Impact.NONE, Group.GENERAL, "Flag indicating what is the agent version", (String) null),
	FILTER_AGENT("filter.agent", Impact.NONE, Group.GENERAL, "Flag indicating the agent is running in filter mode", false),
	DATAFLOW_ENABLED("dataflow.enabled", Impact.MEDIUM, Group.GENERAL, "Flag indicating the agent dataflow is enabled", true),
	JS_CACHE_MAXAGE("js.cache.maxage", Impact.NONE, Group.GENERAL,
			"Time in minutes that javascript files will be cached on the client with the Cache-Control header. Default value is 30",
			new Integer(30)),
	/**
	 * The second argument is a legacy property name; at startup, a value found under it is copied
	 * to the prefixed name.
	 */
	HDIV_CONSOLE_URL("console.url", "hdiv-console-url", Impact.NONE, Group.GENERAL, "Console URL", null, "http://localhost:8089/hdiv-console-services",
			Boolean.TRUE, Boolean.FALSE),
	HDIV_CONSOLE_TOKEN("console.token", "hdiv-console-token", Impact.NONE, Group.GENERAL, "Console API authentication Token", null, "token-value"),
	HDIV_CONSOLE_VULNERABILITY_BLOCK("console.vulnerability.block", null, Impact.MINOR, Group.GENERAL,
			"Max number of vulnerabilities per block", null, Integer.valueOf(100), Integer.valueOf(10), Integer.valueOf(20), Integer.valueOf(50),
			Integer.valueOf(100)),
	HDIV_SERVER_NAME("server.name", "hdiv-server-name", Impact.NONE, Group.GENERAL, "Server name for console", null, null),
	CAPTCHA_TIMEOUT("captcha.timeout", Impact.NONE, Group.GENERAL, "Captcha timeout (ms)", Integer.valueOf(300000)),
	CONSOLE_TIMEOUT("console.timeout", Impact.NONE, Group.GENERAL, "Console communication timeout (ms)", Integer.valueOf(2000)),
	CONSOLE_VALIDATE_CERTIFICATE("console.validate.certificate", Impact.NONE, Group.GENERAL,
			"Validate the certificate provided by the console server (hostname, expiration date, certificate chain, ...)", true),
	ATTACK_BASE_PATH("attack.path", Impact.NONE, Group.GENERAL, "Base path for attack pages", "/hdiv-devtool"),
	TOOLBAR_ENABLED("toolbar.enabled", "hdiv-toolbar-enabled", Impact.MINOR, Group.FEATURE, "Activates Hdiv Toolbar for EE Agent", null,
			Boolean.valueOf(false), Boolean.TRUE, Boolean.FALSE),
	TOOLBAR_ENABLED_ON_DEMAND("toolbar.enabled.on.demand", Impact.MINOR, Group.FEATURE, "Activates Hdiv Toolbar for EE Agent on demand", false),
	/**
	 * The legacy name here has no prefix, so it is looked up exactly as written.
	 */
	TOOLBAR_DISABLED_PATTERNS("toolbar.disabled.patterns", "toolbar.pattern", Impact.NONE, Group.FEATURE,
			"; separated URL Pattern in which toolbar is disabled", null, null),
	TRACE_QUERIES("trace.queries", Impact.LOW, Group.FEATURE, "Activates query traces if toolbar is enabled", true),
	DECORATE_STATEMENTS("decorate.statements", Impact.LOW, Group.FEATURE, "Decorate statements to get their parameters", true),
	VALIDATION_INFO("validation.info", Impact.LOW, Group.FEATURE, "Activates validation traces if toolbar is enabled", true),
	TOOLBAR_DELETE_ON_LOCATION_CHANGE("toolbar.delete.location.change", Impact.NONE, Group.FEATURE, "Delete toolbar data on location change", false),
	TOOLBAR_ADD_XHR_HEADER("toolbar.xhr.header", Impact.NONE, Group.FEATURE, "XHR Header included by the toolbar", true),
	TOOLBAR_REFRESH_AUTO("toolbar.refresh.auto", Impact.MINOR, Group.FEATURE, "Allow load/unload Hdiv Toolbar automatically", false),
	TOOLBAR_IFRAME_DETECTION("toolbar.iframe.detection", Impact.NONE, Group.FEATURE, "Enables Hdiv Toolbar iframe detection", true),
	TOOLBAR_ONLY_IN_HTML_RESPONSES("toolbar.only.in.html.responses", Impact.NONE, Group.FEATURE, "Disables Hdiv Toolbar in text responses",
			true),
	TOOLBAR_CHANGE_CSP_HEADERS("toolbar.change.csp.headers", Impact.NONE, Group.FEATURE, "Change csp headers to allow all", false),
	MAX_DEFAULT_STACK_DEPTH("max.default.stack.depth", Impact.MINOR, Group.DETECTION, "Sets the maximum depth for vulnerability detection",
			Integer.valueOf(30), Integer.valueOf(20), Integer.valueOf(30), Integer.valueOf(40), Integer.valueOf(50), Integer.valueOf(100)),
	ADVANCED_XSS("xss.advanced", Impact.MINOR, Group.DETECTION,
			"Activates XSS checks in HttpResponse. Additional XSS vulnerabilities may be detected", false),
	JS_XSS_PARSING("js.xss.parsing", Impact.MEDIUM, Group.DETECTION,
			"Activates JS parsing to improve XSS attack detection accuracy", true),
	PATH_VARIABLES_ENABLED("path_variables.enabled", Impact.MINOR, Group.DETECTION,
			"Activates path variable support as vulnerable inputs (only Spring support is available)", true),
	/**
	 * The default is NORMAL and the options are every WorkingMode constant, in declaration order.
	 */
	HDIV_WORKING_MODE("workingMode", Impact.VARIABLE, Group.DETECTION, "Activate agent detection working mode, <br>"
			+ "FULL_DETECTION maximizes vulnerability detection but performance may be impacted. It may also be used for development in most situations.<br>"
			+ "NORMAL mode is the recommended for development.<br>" + "PRODUCTION mode is the best option for production servers.",
			WorkingMode.NORMAL, WorkingMode.values()),
	AUTO_ENCODE_LINKS("encode.links", Impact.MINOR, Group.FEATURE, "Automatic link protection for links<br>"
			+ "REDIRECT: Encodes redirect links<br>" + "HREDIRECT: Encodes Header redirect links<br>" + "LINKS: Encodes general links<br>"
			+ "Full detection active with REDIRECT,HREDIRECT,LINKS value", "REDIRECT,HREDIRECT"),
	EXCLUDED_STACKS("excluded.stacks", Impact.NONE, Group.DETECTION, "Excluded packages from stacks", (String) null),
	PCI_COMPLIANCE("pci.compliance", Impact.MINOR, Group.FEATURE, "Activates PCI compliance mode, no credit card info will be printed", false),
	SINGLE_APP("single.app", Impact.NONE, Group.FEATURE, "Activates full instrumetation ignoring classloader filters", false),
	SECURE_ANNOTATION("secure.annotation.path", Impact.NONE, Group.GENERAL, "Package and name of the custom annotation which secures methods parameters",
			(String) null),
	ASYNC_TAINT_TRACKING("async.taint.tracking", Impact.MEDIUM, Group.GENERAL, "Asynchronous taint tracking enabled", false),
	ASYNC_TAINT_DUMP("async.taint.dump", Impact.MINOR, Group.INTERNAL, "Dump async tainted objects", false),
	TESTING_MODE("testing.mode", Impact.MEDIUM, Group.GENERAL, "Activate testing mode", false),
	ENABLE_SQL_TEMPLATES("enable.sql.templates", Impact.MEDIUM, Group.FEATURE,
			"Activate grammar analysis features on the library if no agent is active", true),
	PROTECTION_ENABLED_DEFAULT("protection.enabled.default", Impact.NONE, Group.FEATURE, "Activates all protection features by default", false),
	/**
	 * The first Integer is the default and the rest are the options offered, all in milliseconds.
	 */
	DEPENDENCIES_DELAY("dependencies.delay", Impact.MINOR, Group.DETECTION, "Delay in ms after the startup to check for dependencies",
			Integer.valueOf(300000), Integer.valueOf(30000), Integer.valueOf(60000), Integer.valueOf(150000), Integer.valueOf(300000),
			Integer.valueOf(600000)),
	DEPENDENCIES_OFFLINE("artifact.detection.offline", Impact.NONE, Group.DETECTION, "Flag to detect vulnerable dependencies offline", false),
	DEPENDENCIES_CACHE_UPDATE_DAYS("dependencies.cache.update", Impact.MINOR, Group.GENERAL, "Days between dependencies cache update",
			Integer.valueOf(7)),
	/**
	 * The options run from 2002 up to the current calendar year and are computed once, when the
	 * enum loads.
	 */
	DEPENDENCIES_ORIGIN_YEAR("dependencies.cache.origin", Impact.MINOR, Group.DETECTION, "First year vulnerabilities to be detected",
			Integer.valueOf(2002), ConfigOptions.originYears()),
	ADDITIONAL_DEPENDENCIES_DISABLED("artifact.detection.additional.disabled", Impact.MINOR, Group.DETECTION,
			"Flag to indicate if additional artifacts (OS, DB & JVM) should be disabled or not", false),
	/**
	 * The cast to ConfigUpdateListener picks the listener-taking constructor so that both a legacy
	 * name and a null default can be passed.
	 */
	DEFAULT_TASK_TIME_PERIOD("default.task.time.period", "hdiv.all.threats.time.period", Impact.NONE, Group.GENERAL,
			"Time period for all tasks (in seconds)", (ConfigUpdateListener) null, null),
	METRICS_TASK_TIME_PERIOD("metrics.task.time.period", Impact.NONE, Group.GENERAL, "Time period for metrics task (in seconds)", Integer.valueOf(60)),
	SECURITY_THREATS_TASK_TIME_PERIOD("security.threats.task.time.period", "hdiv.security.threads.task.time.period", Impact.NONE, Group.GENERAL,
			"Time period for security threads task (in seconds)", (ConfigUpdateListener) null, Integer.valueOf(5)),
	UPDATE_CONFIG_TASK_TIME_PERIOD("update.config.task.time.period", Impact.NONE, Group.GENERAL, "Time period for update config task (in seconds)",
			Integer.valueOf(5)),
	VULNERABILITY_CONFIG_TASK_TIME_PERIOD("vulnerability.config.task.time.period", Impact.NONE, Group.GENERAL,
			"Time period for vulnerability config task (in seconds)", Integer.valueOf(60)),
	RULE_INFO_TIME_PERIOD("rule.info.task.time.period", Impact.NONE, Group.GENERAL, "Time period for rule info task (in seconds)",
			Integer.valueOf(60)),
	/**
	 * Deprecated constants stay resolvable by name, but ordered() leaves them out because their
	 * group is not user visible.
	 */
	@Deprecated
	CSRF_TOKEN_NAME("csrf.token.name", Impact.MINOR, Group.DEPRECATED, "CSRF Token to be inserted in forms", "_HDIV_A_STATE_"),
	@Deprecated
	CSRF_TOKEN_VALUE("csrf.token.value", Impact.MINOR, Group.DEPRECATED, "Fixed CSRF Token value to be inserted in forms", (String) null),
	@Deprecated
	CSRF_BLOCK_GETS("csrf.block.gets", Impact.MEDIUM, Group.DEPRECATED, "CSRF Token will be checked in GETs also", false),
	@Deprecated
	INLINE_CSRF_TOKEN("inline.csrf.token", Impact.MEDIUM, Group.DEPRECATED, "How CSRF is included if active", false),
	@Deprecated
	CSRF_WHITELIST_BLOCK_EMPTY_REFERER("csrf.whitelist.block.empty.referer", Impact.MEDIUM, Group.DEPRECATED, "Flag to block if the referer is empty",
			false),
	@Deprecated
	CSRF_TOKEN_WHITELIST_ALLOW_EMPTY_REFERER("csrf.token.whitelist.allow.empty.referer", Impact.MEDIUM, Group.DEPRECATED,
			"Flag to allow the referer to be empty", false),
	@Deprecated
	ALLOW_SAME_DOMAIN_CSRF_TOKEN("allow.same.domain.csrf.token", "alow.same.domain.csrf.token", Impact.NONE, Group.DEPRECATED,
			"Activate to require CSRF Token on same domain calls", null, Boolean.valueOf(true), Boolean.TRUE, Boolean.FALSE),
	HDIV_DEV_MODE("dev.mode.enabled", "hdiv-developer-mode-enabled", Impact.NONE, Group.FEATURE,
			"Deactivates Hdiv attack log to console. Deactivates Hdiv EE config sync with console", null, Boolean.valueOf(false), Boolean.TRUE,
			Boolean.FALSE),
	SENSITIVE_DATA_RECORDING("sensitive.data.recording", Impact.MEDIUM, Group.FEATURE, "Activates sensitive data recording mode", false),
	HDIV_REMOTE_CONFIG_ENABLED("remote.config.enabled", "hdiv-remote-config-enabled", Impact.NONE, Group.FEATURE, "Enables agent remote configuration",
			null, Boolean.valueOf(true), Boolean.TRUE, Boolean.FALSE),
	BLOCK_WITH_ERROR("config.block.error", Impact.NONE, Group.FEATURE,
			"Use java.lang.Error instead of Exception to block attacks. This may be useful for showing the default error page", false),
	BLOCK_WITH_HDIV_PAGE("block.with.hdiv.page", Impact.NONE, Group.FEATURE, "Hdiv default error page will always be shown in case of attacks", false),
	ROOT_APP_NAME("root.app.name", Impact.NONE, Group.GENERAL, "App name for root application", (String) null),
	/**
	 * The update listener comes from Applications, so changing this value through setValue
	 * notifies that code.
	 */
	MANDATORY_APP_NAME("mandatory.app.name", Impact.NONE, Group.GENERAL, "Mandatory  name for applications", Applications.mandatoryAppNameUpdater(),
			(String) null),
	STOPPED_APPLICATIONS("stopped.applications", Impact.NONE, Group.GENERAL, "List of stopped applications",
			Applications.stoppedApplicationsUpdater(), ""),
	ERROR_PAGES("error.pages", Impact.NONE, Group.GENERAL, "List of Agent error pages", Applications.errorPagesUpdater(), (String) null),
	FAILSAFE_MODE("fail.safe", Impact.MINOR, Group.GENERAL, "Activate fail safe mode", false),
	MANIFEST_VERSION_KEYS("manifest.version.keys", Impact.MINOR, Group.GENERAL,
			"Property name list of Manifest.MF from where to obtain the application version", (String) null),
	THROUGHPUT_RATE("throughput.rate", Impact.MINOR, Group.GENERAL, "Max analysis throughput without protection", Integer.valueOf(100)),
	SERVER_TYPE("server.type", Impact.NONE, Group.GENERAL, "Detected server instance", (String) null),
	COMMAND_CONSOLE_CLI_ENABLED("command.console.cli.enabled", Impact.NONE, Group.GENERAL, "Enable the command console via the command line", false),
	ENFORCE_SNI_JDK_6("enforce.sni.jdk6", Impact.NONE, Group.GENERAL, "Use the Hdiv SNI implementation in JDK 6", false),
	HDIV_SECURITY_MANAGER("security.manager", Impact.NONE, Group.DETECTION, "Activate Hdiv Security Manager", true),
	/**
	 * The default is 15 random letters generated at class load, so it differs between JVM runs
	 * unless it is set explicitly.
	 */
	HDIV_ANALYZER_BASE_URL("base.internal.url", Impact.NONE, Group.DETECTION, "Base Internal URL", RandomStrings.randomAlphabetic(15)),
	HDIV_ANALYZER_VALID_URL("valid.internal.url", Impact.NONE, Group.DETECTION, "Valild Internal URL", RandomStrings.randomAlphabetic(15)),
	HDIV_ANALYZER_REMOTE_URL("base.remote.url", Impact.NONE, Group.DETECTION, "Base Remote URL", ""),
	COMMUNITY_LOGGER("community.logger", Impact.NONE, Group.INTERNAL, "Property to indicate community logger to be instrumented", (String) null),
	MULTIPLE_FILTER("multiple.filter", Impact.NONE, Group.INTERNAL, "Flag to use multiple hdiv applications for a single real application", false),
	DISABLE_DOUBLE_OUTPUT("disable.double.output", Impact.NONE, Group.INTERNAL, "Disable writer and outputstream output for servlet response", false),
	SAVE_PLAIN_CONFIG("agent.plain.save", Impact.NONE, Group.INTERNAL, "Save agent.config file as plain text", false),
	CLIENT_PROTECTION_DEBUG("client.protection.debug", Impact.NONE, Group.INTERNAL, "Easier way to debug client protection", false),
	/**
	 * Unless configured, this default is regenerated each time the class loads, so it is not kept
	 * across restarts.
	 */
	CLIENT_PROTECTION_SECRET("client.protection.secret", Impact.NONE, Group.INTERNAL, "Secret for client protection data encryption",
			RandomStrings.randomAlphabetic(32)),
	TRACE_PACKAGES_TRANSFORMATION("trace.packages.transformation", Impact.NONE, Group.INTERNAL, "Trace packages tranformation info", false),
	TRACE_PRELOADED_CLASSES("trace.preloaded", Impact.NONE, Group.INTERNAL, "Trace classes loaded before the agent", false),
	TRACE_SECURITY_PERMISSIONS("trace.security.permissions", Impact.NONE, Group.INTERNAL, "Trace unknown permissions to file", false),
	PORTABLE_CORE_PORT("portable.core.port", Impact.NONE, Group.INTERNAL, "Port for socket", Integer.valueOf(7999)),
	PORTABLE_CORE_ENABLED("portable.core.enabled", Impact.NONE, Group.INTERNAL, "Portable core running", false),
	INSTRUMENTATION_ALWAYS_EXCLUDED_CLASSES("always.excluded.classes", Impact.NONE, Group.INTERNAL,
			"Colon separated classes to be excluded from instrumentation", (String) null),
	DEFAULT_PLATFORM("default.platform", Impact.NONE, Group.INTERNAL, "Defines the default platform", VulnerabilityType.Platform.JAVA.name()),
	/**
	 * The default is the implementation version from the package manifest; when there is none, the
	 * default is null.
	 */
	APPLICATION_VERSION("application.version", Impact.NONE, Group.INTERNAL, "Application Version",
			ConfigProperty.class.getPackage().getImplementationVersion()),
	DISABLE_HARD_CODED_INSTRUMENTATION("disable.hard.coded.instrumentation", Impact.NONE, Group.INTERNAL,
			"Disable hard coded values instrumentation", false),
	TRACE_LICENSE_INFORMATION("trace.license.information", Impact.NONE, Group.INTERNAL, "Trace license debug information", false),
	PERIMETER_PARANOIA_MODE("perimeter.paranoia.mode", Impact.NONE, Group.INTERNAL, "Perimeter blocking in paranoia mode", false),
	MAX_TAINTED_STORED("hdiv.max.tainted.stored", Impact.NONE, Group.INTERNAL, "Maximun size of the tainted structure", Integer.valueOf(10000)),
	/**
	 * The cast to Object[] passes the LogDateFormat values as the options array instead of as a
	 * single vararg element.
	 */
	LOG_DATE_FORMAT("log.date.format", Impact.NONE, Group.LOGGING, "Log date format", Logger.getDateFormatUpdater(),
			Logger.LogDateFormat.DATE_TIME, (Object[]) Logger.LogDateFormat.values());
	/**
	 * The value must be one or more letters, digits, '_' or '-' with nothing else; "node-1"
	 * matches and "node 1" does not.
	 */
	public static final Pattern SERVERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");
	/**
	 * Every constant's property name starts with this prefix, and isHdivProperty tests a name
	 * against it.
	 */
	public static final String PREFIX = "hdiv.";

	static {
		// This runs after all constants are built, and before the env file is read, so testing
		// mode must already be set in the system properties.
		if (TESTING_MODE.isEnabled()) {
			SINGLE_APP.setValue(true);
			TRACE_FILE_LEVEL.setValue(Level.FINE);
			ASYNC_TAINT_TRACKING.setValue(true);
			// An explicitly set application name is kept; only a missing or blank one is replaced.
			if (!MANDATORY_APP_NAME.isConfigured()) {
				MANDATORY_APP_NAME.setValue("Test");
			}
		}
		// The env file must be loaded before the startup checks so that its entries take part in
		// legacy migration and listener firing.
		loadEnvFile();
		// Runs only after the env file is applied, so values from that file count as configured
		// here.
		applyStartupChecks();
	}

	/**
	 * The full name, always PREFIX followed by the constructor argument, used as the system
	 * property key.
	 */
	private String propertyName;

	/**
	 * An alternative property name that may be null; it is only read by applyStartupChecks.
	 */
	private String legacyName;

	/**
	 * The default converted to text with toString, or null; getValue returns it when the property
	 * is not set.
	 */
	private String defaultValue;

	/**
	 * The varargs array given to the constructor, listing the allowed option values; getValues
	 * returns this same array.
	 */
	private Object[] needsConfigDirSuffix;

	private String description;

	private Impact impact;

	private Group group;

	/**
	 * When true, setValue has no effect; setRawValue and the recover handle still write.
	 */
	private boolean fixed;

	/**
	 * The listener called by onUpdate; a null value makes the property non-reloadable.
	 */
	private ConfigUpdateListener updater;

	/**
	 * Boolean settings always offer TRUE and FALSE as their two options.
	 */
	ConfigProperty(String propertyName, Impact impact, Group group, String description, boolean value) {
		this(propertyName, impact, group, description, Boolean.valueOf(value), Boolean.TRUE, Boolean.FALSE);
	}

	/**
	 * A Serializable default with no listener; callers cast a null default to String so that this
	 * overload is chosen.
	 */
	ConfigProperty(String propertyName, Impact impact, Group group, String description, Serializable defaultValue, Object... needsConfigDirSuffix) {
		this(propertyName, impact, group, description, null, defaultValue, needsConfigDirSuffix);
	}

	/**
	 * Delegates with no legacy name.
	 */
	ConfigProperty(String propertyName, Impact impact, Group group, String description, ConfigUpdateListener updater, Object defaultValue,
			Object... needsConfigDirSuffix) {
		this(propertyName, null, impact, group, description, updater, defaultValue, needsConfigDirSuffix);
	}

	/**
	 * All other constructors end here; this one stores every field and converts the default to
	 * text.
	 */
	ConfigProperty(String propertyName, String legacyName, Impact impact, Group group, String description, ConfigUpdateListener updater,
			Object defaultValue, Object... needsConfigDirSuffix) {
		// The prefix is added here, so PREFIX must not be repeated in the names passed to the
		// constructors.
		this.propertyName = PREFIX + propertyName;
		this.legacyName = legacyName;
		this.impact = impact;
		this.group = group;
		this.updater = updater;
		this.description = description;
		// Keeping the default as text lets getValue, isDefault and isEqualTo compare strings
		// directly.
		this.defaultValue = defaultValue != null ? defaultValue.toString() : null;
		this.needsConfigDirSuffix = needsConfigDirSuffix;
	}

	/**
	 * Reads env.properties from the config directory, or from the working directory in testing
	 * mode, and copies each entry into the system properties, overwriting entries that already
	 * exist.
	 */
	private static void loadEnvFile() {
		// This runs before ensureConfigDir, so the file is looked up in the directory that has no
		// server-name suffix.
		File file = fileOnConfigDir("env.properties");
		if (file.exists()) {
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
				for (Map.Entry<Object, Object> entry : properties.entrySet()) {
					// Keys and values are written as strings and go straight to System, not
					// through SystemProperties.
					System.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs once from the static block and visits every constant in declaration order.
	 */
	private static void applyStartupChecks() {
		// The directory suffix must be in place before the loop, so that listeners fired below see
		// the final config directory.
		ensureConfigDir();
		for (ConfigProperty configProperty : ConfigProperty.values()) {
			String legacyName = configProperty.legacyName;
			if (legacyName != null) {
				// A value under the legacy name is copied to the new name, overwriting any value
				// already set there, so the legacy setting wins.
				String value = SystemProperties.getPropertyOrDefault(legacyName, null);
				if (value != null) {
					System.out.println("Obsolete property:" + legacyName + " should be replaced by:" + configProperty.propertyName);
					SystemProperties.putProperty(configProperty.propertyName, value);
				}
			}
			String value = configProperty.getValue();
			// Listeners fire only for values that differ from the default as text; for example, a
			// level set to SEVERE when the default is SEVERE fires nothing.
			if (value != null && !value.equals(configProperty.defaultValue)) {
				configProperty.onUpdate();
			}
			// An invalid server name only produces a warning; the value is kept.
			if (value != null && configProperty.equals(HDIV_SERVER_NAME)) {
				if (!SERVERNAME_PATTERN.matcher(value).matches()) {
					System.out.println("##### WARNING! #####");
					System.out.println("##### Invalid value for " + configProperty.getPropertyName()
							+ " property. Only alphanumeric '-' and '_' characters are allowed. Current value: " + value);
					System.out.println("####################");
				}
			}

		}
	}

	/**
	 * The test is case-sensitive and requires the full prefix, including its trailing dot.
	 */
	public static boolean isHdivProperty(String property) {
		return property.startsWith(ConfigProperty.PREFIX);
	}

	public void setConfigUpdater(ConfigUpdateListener updater) {
		this.updater = updater;
	}

	/**
	 * Replaces any existing updater, so each property can have at most one bound consumer at a
	 * time.
	 */
	public void bind(final Consumer<String> consumer) {
		setConfigUpdater(new ConfigUpdateListener() {
			@Override
			public void onConfigUpdate() {
				consumer.accept(getValue());
			}
		});
		// The consumer is called once straight away with the current value, so it starts out set
		// without waiting for an update.
		consumer.accept(getValue());
	}

	/**
	 * Compares text; an unset property with a null default counts as default, and so does an
	 * explicit value equal to the default's text.
	 */
	public boolean isDefault() {
		String value = getValue();
		return value == null ? this.defaultValue == null : value.equals(this.defaultValue);
	}

	/**
	 * The explicit value if one is set; otherwise the text default, which may be null.
	 */
	public String getValue() {
		return SystemProperties.getPropertyOrDefault(propertyName, defaultValue);
	}

	/**
	 * Falls back to the given value instead of the stored default; ensureConfigDir uses it with
	 * "local" for the server name.
	 */
	private String getValueOr(String defaultValue) {
		return SystemProperties.getPropertyOrDefault(propertyName, defaultValue);
	}

	/**
	 * Splits on ':', so "a:b" gives {"a","b"}; returns null when there is no value or default.
	 */
	public String[] getMultiValues() {
		String multiValue = getValue();
		return multiValue != null ? multiValue.split(":") : null;
	}

	/**
	 * Appends with a ':' separator; "a" then adding "b" stores "a:b". It goes through setValue, so
	 * it is skipped when the property is fixed and it fires the listener.
	 */
	public void addMultiValue(String value) {
		String multiValue = getValue();
		setValue(multiValue == null ? value : multiValue + ":" + value);
	}

	/**
	 * A fixed property ignores the call entirely, and its listener is not fired.
	 */
	public void setValue(Object value) {
		if (!fixed) {
			setRawValue(value);
			onUpdate();
		}
	}

	/**
	 * A null removes the explicit entry, so later reads fall back to the default instead of
	 * returning null.
	 */
	void setRawValue(Object value) {
		if (value == null) {
			SystemProperties.removeProperty(propertyName);
		} else {
			SystemProperties.putProperty(propertyName, String.valueOf(value));
		}
	}

	/**
	 * Returns a handle whose close puts back the exact earlier explicit value, removing the entry
	 * if there was none.
	 */
	public org.velriren.ee.commons.function.AutoCloseable setValueForRecover(Object value) {
		// This reads the raw entry rather than getValue, so a property that was only defaulted is
		// removed again on close, not pinned to its default.
		final String previousValue = SystemProperties.getProperty(propertyName);
		setValue(value);
		return new org.velriren.ee.commons.function.AutoCloseable() {
			@Override
			public void close() {
				// Restores without calling onUpdate and ignores the fixed flag, so listeners are
				// not told about the rollback.
				setRawValue(previousValue);
			}
		};
	}

	/**
	 * Both null counts as equal; otherwise the argument is compared by its String.valueOf text, so
	 * Integer 30 equals the value "30".
	 */
	public boolean isEqualTo(Object value) {
		return value == null && getValue() == null || String.valueOf(value).equals(getValue());
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	/**
	 * True only for an explicit non-blank value; defaults never count as configured.
	 */
	public boolean isConfigured() {
		String value = SystemProperties.getPropertyOrDefault(propertyName, null);
		if (StringUtils.hasText(value)) {
			return true;
		}
		return false;
	}

	/**
	 * Throws NumberFormatException when the value is missing or not a decimal integer.
	 */
	public int getIntValue() {
		return Integer.parseInt(getValue());
	}

	/**
	 * True only for "true" ignoring case; a null or any other text gives false.
	 */
	public boolean isEnabled() {
		return Boolean.parseBoolean(getValue());
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Returns the internal array itself, so changes made by callers affect the stored options.
	 */
	public Object[] getValues() {
		return needsConfigDirSuffix;
	}

	public String getDesc() {
		return description;
	}

	public Impact getImpact() {
		return impact;
	}

	public Group getGroup() {
		return group;
	}

	public boolean isFixed() {
		return fixed || propertyName == null;
	}

	/**
	 * A property is reloadable only while it has a listener, either given in the constructor or
	 * set later with setConfigUpdater or bind.
	 */
	public boolean isReloadable() {
		return updater != null;
	}

	/**
	 * Expects the full prefixed name; a linear scan returns null when nothing matches.
	 */
	public static ConfigProperty fromPropertyName(String propertyName) {
		for (ConfigProperty configProperty : ConfigProperty.values()) {
			if (configProperty.propertyName.equals(propertyName))
				return configProperty;
		}
		return null;
	}

	/**
	 * Returns a new list that callers may change; the enum itself is not affected.
	 */
	public static List<ConfigProperty> ordered() {
		List<ConfigProperty> list = new ArrayList<ConfigProperty>(Arrays.asList(ConfigProperty.values()));
		Collections.sort(list, new Comparator<ConfigProperty>() {
			public int compare(ConfigProperty o1, ConfigProperty o2) {
				// Groups are sorted by name, so DETECTION comes before FEATURE, GENERAL and
				// LOGGING; within a group, constants are sorted by name.
				int result = String.valueOf(o1.getGroup()).compareTo(String.valueOf(o2.getGroup()));
				if (result != 0) {
					return result;
				}
				return o1.toString().compareTo(o2.toString());
			}
		});
		// Removal happens after sorting, which leaves out the DEPRECATED and INTERNAL groups.
		for (Iterator<ConfigProperty> iterator = list.iterator(); iterator.hasNext();) {
			if (!iterator.next().getGroup().isUserVisible()) {
				iterator.remove();
			}
		}
		return list;
	}

	/**
	 * In testing mode, or when no config dir is set, the name resolves against the working
	 * directory.
	 */
	public static File fileOnConfigDir(String fileName) {
		File file = null;

		if (ConfigProperty.HDIV_CONFIG_DIR.getValue() != null && !ConfigProperty.TESTING_MODE.isEnabled()) {
			file = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue(), fileName);
		} else {
			file = new File(fileName);
		}

		return file;
	}

	/**
	 * Does nothing when no listener is set; callers that change values through setValue get this
	 * automatically.
	 */
	public void onUpdate() {
		if (updater != null) {
			updater.onConfigUpdate();
		}
	}

	/**
	 * A new listener object is made on each call, but each one only calls Logger.startup.
	 */
	public static ConfigUpdateListener getLoggerUpdater() {
		return new ConfigUpdateListener() {
			@Override
			public void onConfigUpdate() {
				Logger.startup();
			}
		};
	}

	/**
	 * Option arrays kept apart from the constants, because enum constant arguments cannot refer to
	 * the enum's own static fields.
	 */
	static class ConfigOptions {
		static final Object[] logLevels = new Object[] { Level.FINEST, Level.FINER, Level.FINE, Level.INFO, Level.CONFIG, Level.WARNING,
				Level.SEVERE, Level.OFF };

		public static Integer[] originYears() {
			// The length is the current year minus 2002 plus one; for a year of 2002 + n, the
			// array holds n + 1 years, from 2002 up to that year.
			Integer[] years = new Integer[new GregorianCalendar().get(Calendar.YEAR) - 2002 + 1];
			for (int i = 0; i < years.length; i++) {
				years[i] = 2002 + i;
			}
			return years;
		}
	};

	/**
	 * Appends the server name, or "local" when it is unset, to the config dir and creates the
	 * folder if it is missing.
	 */
	private static void ensureConfigDir() {
		if (configDirNeedsSuffix()) {
			// Goes through setValue, so a fixed config dir would be left without the suffix.
			ConfigProperty.HDIV_CONFIG_DIR.setValue(ConfigProperty.HDIV_CONFIG_DIR.getValue() + File.separator
					+ ConfigProperty.HDIV_SERVER_NAME.getValueOr("local"));
			File configFolder = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue());
			if (!configFolder.exists()) {
				configFolder.mkdirs();
			}
		}
	}

	/**
	 * The endsWith check stops the suffix being added twice; a directory that already ends with
	 * separator + "local" is left as it is.
	 */
	private static boolean configDirNeedsSuffix() {
		return ConfigProperty.HDIV_CONFIG_DIR.getValue() != null
				&& !ConfigProperty.HDIV_CONFIG_DIR.getValue().endsWith(File.separator + ConfigProperty.HDIV_SERVER_NAME.getValueOr("local"));
	}

	/**
	 * All reads and writes of property values go through this holder, so the backing store can be
	 * swapped in one place.
	 */
	private final static class SystemProperties {
		/**
		 * It is volatile and set once in the static block; after that, only the contents of the
		 * Properties object change.
		 */
		private volatile static Properties properties = null;
		static {
			try {
				// This shares the live JVM system properties, so values written here are visible
				// to System.getProperty.
				properties = System.getProperties();
			} catch (AccessControlException e) {
				// Without permission, settings go to a private Properties object that only this
				// class can see.
				properties = new Properties();
			}
		}

		public static Object putProperty(String name, String value) {
			return properties.setProperty(name, value);
		}

		public static String getProperty(String name) {
			return properties.getProperty(name);
		}

		/**
		 * Returns the given fallback when the name is absent; this is the basis for every default
		 * lookup above.
		 */
		public static String getPropertyOrDefault(String name, String defaultValue) {
			return properties.getProperty(name, defaultValue);
		}

		/**
		 * Takes an Object key because Properties.remove does; callers pass the property name
		 * string.
		 */
		public static Object removeProperty(Object name) {
			return properties.remove(name);
		}
	}

	/**
	 * A label attached to each constant and exposed through getImpact; nothing shown here acts on
	 * it.
	 */
	public enum Impact {
		NONE,
		MINOR,
		LOW,
		MEDIUM,
		VARIABLE
	}

	public enum Use {
		ALWAYS,
		DEFAULT,
		NEVER
	}

	/**
	 * Used by ordered() both for sorting and for choosing which constants are shown.
	 */
	public enum Group {
		LOGGING, FEATURE, DETECTION, GENERAL, DEPRECATED, INTERNAL;

		/**
		 * Only DEPRECATED and INTERNAL are hidden; any other group is shown.
		 */
		boolean isUserVisible() {
			switch (this) {
			case DEPRECATED:
			case INTERNAL:
				return false;
			default:
				return true;
			}
		}
	}

	/**
	 * Cache for getMainClass; the empty string means the search found nothing, and it is not
	 * repeated.
	 */
	private static String mainClass;

	// Resolves the launcher's application class, falling back to the bottom-most non-system frame of the main thread
	public static String getMainClass() {
		// The result is cached after the first call, including the empty-string fallback.
		if (mainClass == null) {
			try {
				// This launcher class is looked up by reflection; any failure, including its
				// absence, falls through to the stack scan.
				Class<?> launcher = Class.forName("sun.launcher.LauncherHelper");
				Method getter = launcher.getMethod("getApplicationClass");
				Class<?> applicationClass = (Class<?>) getter.invoke(null);
				String name = applicationClass.getName();
				// A system class from the launcher is rejected so that the stack scan can look for
				// an application class instead.
				if (!isSystemClass(name)) {
					return mainClass = name;
				}
			} catch (Throwable th) {
			}
			// Gathers the stacks of every thread named "main", since more than one such thread may
			// exist.
			List<StackTraceElement[]> stackTraces = new ArrayList<StackTraceElement[]>();
			Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
			for (Thread thread : allStackTraces.keySet()) {
				if ("main".equals(thread.getName())) {
					stackTraces.add(allStackTraces.get(thread));
				}
			}
			// With several main threads, the first whose bottom frame has the tested prefix is
			// dropped, so that a different main thread is chosen.
			if (stackTraces.size() > 1) {
				for (Iterator<StackTraceElement[]> i = stackTraces.iterator(); i.hasNext();) {
					StackTraceElement[] stackTraceElement = i.next();
					String className = stackTraceElement[stackTraceElement.length - 1].getClassName();
					if (className.startsWith("org.codehaus.plexus.")) {
						i.remove();

						break;
					}
				}
			}
			// Only the first remaining stack is used; its frames are walked from the bottom, the
			// oldest call, upward.
			if (stackTraces.size() > 0) {
				StackTraceElement[] stackTrace = stackTraces.get(0);
				// The loop stops at the first class that is not a system class, which gives the
				// outermost application frame.
				for (int i = stackTrace.length - 1; mainClass == null && i >= 0; i--) {
					String className = stackTrace[i].getClassName();
					if (isSystemClass(className)) {
						continue;
					} else {
						mainClass = className;
					}
				}
			}
			// An empty result is cached as "" so that later calls return at once.
			if (mainClass == null) {
				mainClass = "";
			}
		}
		return mainClass;
	}

	/**
	 * Classes under the spring samples package are never system classes; otherwise names starting
	 * with the spring package, "java.", "sun." or "jdk" are.
	 */
	static boolean isSystemClass(String className) {
		return !className.startsWith(LibraryPackages.SPRING_SAMPLES.getPackageName())
				&& (className.startsWith(LibraryPackages.SPRING.getPackageName()) || className.startsWith("java.") || className.startsWith("sun.")
						|| className.startsWith("jdk"));
	}
}
