package org.velriren.ee.commons.threat;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lib.com.codahale.metrics.Clock;
import lib.com.codahale.metrics.json.MetricsModule;
import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.core.Version;
import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.Assertions;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.ConsoleConnectionManager.ClientType;
import org.velriren.ee.commons.client.HttpClient;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Consumer;

/**
 * <p>
 * Default implementation of the {@link SecurityThreatsFacade}: it
 * keeps the detected threats per application, and submits the threats
 * according to the number of requests made in the application.
 * </p>
 *
 */
public class DefaultSecurityThreatsFacade implements SecurityThreatsFacade {
	
	/**
	 * The logger is named after the simple name of the interface, so messages from all facade
	 * implementations share one category.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SecurityThreatsFacade.class.getSimpleName());

	/** Instace of {@link Clock} used to set the timestamp on submission. */
	private final Clock clock = Clock.defaultClock();
	/** URL of the Hdiv Console REST application for Threats submission. */
	private final String threatsUrl;
	/** URL to check vulnerable libraries */
	private final String vulnerableLibrariesUrl;
	/** Flag whether report is being sent from HDIV_CONSOLE_DEVMODE. */
	private final boolean devModeEnabled;
	/** {@link ObjectMapper} to transform the threats reported to JSON objects for posting. */
	private final ObjectMapper mapper;
	/** Version of the metrics module, sent with each submission. */
	private final Version version;
	/** {@link Map} of the {@link SecurityThreats} detected per application. */
	private final Map<Application, SecurityThreats> threatsByApplication = new HashMap<Application, SecurityThreats>();
	
	/**
	 * Holds the names of applications whose artifacts were already sent once. Names are only ever
	 * added here, so an application is never marked as initial again.
	 */
	private final Set<String> submittedApplications = new HashSet<>();

	/** Number of requests required to trigger a new threats-submission. Config property. */
	static int vulnerabilityBlockCount = ConfigProperty.HDIV_CONSOLE_VULNERABILITY_BLOCK.getIntValue();
	/** Job that counts the number of requests to trigger a new threats-submission. */
	private final Runnable countingTask;
	/** Callback function for Threats submission. */
	Runnable submissionCallback;
	/**
	 * This is the default target for submitThreats. It is replaced by andThen, and every later
	 * report posts through the new consumer.
	 */
	private Consumer<String> submitter = new CachedConsumer();
	/** Count of requests sent since the last threats-submission. */
	int requestCount;

	/**
	 * @param threatsLocation Location of the Hdiv Console REST application for Threats submission. <br/>
	 *                        Example: 
	 *                        <pre>
	 *                        String serviceUrl = "https://consoleUrl:consolePort/console";
	 *                        </pre>
	 * @param devModeEnabled  Flag whether report is being sent from HDIV_CONSOLE_DEVMODE.
	 */
	public DefaultSecurityThreatsFacade(final String threatsLocation, final boolean devModeEnabled){
		// A threats location is required because both console URLs are built from it.
		Assertions.notNull(threatsLocation);
		// Rates are in seconds, durations in milliseconds, and samples are not written out.
		final MetricsModule module = new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false); 
		this.mapper = new ObjectMapper().registerModule(module);
		this.version = module.version();
		this.threatsUrl = buildThreatsUrl(threatsLocation);
		this.vulnerableLibrariesUrl = threatsLocation + "/public/api/vulnerableLibraries?"  ;
		this.devModeEnabled = devModeEnabled;
		this.countingTask= new Runnable() {
			@Override
			public void run() {
				// The lock is the task itself, the same monitor report() uses. A count of -1 means
				// a submission is pending: counting stops until report() sets it back to 0. With a
				// block count of 100, the 100th request calls the callback once, and requests 101
				// and later are ignored.
				synchronized (this) {
					if (submissionCallback != null && requestCount != -1) {
						requestCount++;
						if (requestCount >= vulnerabilityBlockCount) {
							requestCount = -1;
							submissionCallback.run();
						}
					}
				}
			}
		};
	}

	@Override
	public void report() {
		// The counter is reset before sending, so requests arriving during the submission count
		// toward the next block.
		synchronized (countingTask) {
			requestCount = 0;
		}
		// The map lock is held for every submission, so subscribe and unsubscribe wait until all
		// applications are sent.
		synchronized (threatsByApplication) {
			for (Entry<Application, SecurityThreats> entry : threatsByApplication.entrySet()) {
				final SecurityThreats threats = entry.getValue();
				if (threats != null && threats.hasThreats()) {
					submitThreats(entry.getKey().getName(), threats);
				}
			}
		}
	}
	
	@Override
	public List<VulnerableDependency> findVulnerableDependencies( Artifact artifact, final String applicationName ) throws IOException {
		final HttpClient httpClient = ClientType.DEFAULT.build();
		httpClient.disableTraces();
		httpClient.setSecurityToken(ConsoleConnectionManager.getBaseToken() );
		// The body is expected to be a JSON array of objects. A null or blank body gives an empty
		// list.
		String requestBody = httpClient.processRequest( 
				vulnerableLibrariesUrl + 
				"artifact=" + URLEncoder.encode(String.valueOf(artifact), "UTF-8") + 
				"&application=" + URLEncoder.encode(String.valueOf(applicationName), "UTF-8") , HttpMethod.GET, null );
		List<Map<String,Object>> parsed = parseThreats(requestBody);
		List<VulnerableDependency> vulnerabilities = new ArrayList<VulnerableDependency>();
		for (Map<String,Object> vuln : parsed) {
			// "score" is cast to Double, so it must be a fractional JSON number; an integer such
			// as 7 parses as Integer and fails the cast.
			VulnerableDependency vulnerableDependency = new VulnerableDependency(
					(String)vuln.get("cveNumber"),(String)vuln.get("description"),null,null,
					(String)vuln.get("dependency"),((Double)vuln.get("score")).doubleValue(),artifact);
			vulnerabilities.add(vulnerableDependency);
		}
		return vulnerabilities;
	}
	
	protected List<Map<String, Object>> parseThreats(String threats ) throws JsonProcessingException {
		// A null or blank input returns an empty list without calling the mapper.
		if ( !StringUtils.hasText(threats)) {
			return Collections.emptyList();
		}
		return mapper.readValue(threats, new TypeReference<List<Map<String, Object>>>(){});
	}
	
	protected void submitThreats(final String appName, final SecurityThreats threats) {
		// Building the data already marks the application as submitted, even if the send below
		// fails.
		final Map<String, Object> data = prepareDataToSubmit(appName, threats, clock.getTime(), version.toString(), devModeEnabled, submittedApplications);
		try {
			sendJson(data);
		} catch (OutOfMemoryError e ) {
			// If building the JSON runs out of memory, the same data is posted again split into
			// smaller messages.
			sendInChunks(data);
		}
	}

	private void sendJson(final Map<String, Object> data) {
		try {
			String json = mapper.writeValueAsString(data);
			submitter.accept(json);
		} catch (JsonProcessingException e) {
			logger.error("Error generating security data on Json", e);
		} 
	}

	/**
	 * First the common data, artifacts and dependencies are sent without attacks or
	 * vulnerabilities. Then each vulnerability is sent alone, then each attack alone. With 3
	 * vulnerabilities and 2 attacks this makes 1 + 3 + 2 = 6 posts.
	 */
	private void sendInChunks(final Map<String, Object> data) {
		final List<AttackLog> attacks = data.containsKey("attacks") ? (List<AttackLog>) data.remove("attacks") : Collections.<AttackLog>emptyList();
		final Set<SourceCodeVulnerability> vulnerabilities = (Set<SourceCodeVulnerability>) data.put("vulnerabilities", Collections.<SourceCodeVulnerability>emptySet());
		sendJson(data);
		// Artifacts and classifier records went out with the first post, so they are dropped from
		// the per-item posts.
		data.remove("initialArtifact");
		data.remove("artifacts");
		data.remove("dependencies");
		data.put("classifierRecords", Collections.emptyList());
		for(final SourceCodeVulnerability v : vulnerabilities) {
			// This is a one-element set holding only v.
			data.put("vulnerabilities", Collections.singletonMap(v, null).keySet());
			sendJson(data);
		}
		data.put("vulnerabilities", Collections.<SourceCodeVulnerability>emptySet());
		for(final AttackLog a : attacks) {
			data.put("attacks", Arrays.asList(a));
			sendJson(data);
		}
	}

	/**
	 * Creates the {@link Map} with the data to be sent to the servlet.
	 *
	 * @param appName		 	Aplication name.
	 * @param threats		 	{@link SecurityThreats} Instance.
	 * @param timestamp		 	Timestamp to submit.
	 * @param hdivVersion	 	Version string to submit.
	 * @param devModeEnabled 	Flag whether report is being sent from HDIV_CONSOLE_DEVMODE.
	 * @param submittedApplications	Names of the applications whose artifacts were already submitted.
	 *
	 * @return {@link Map} with the data to be submitted for storing.
	 */
	public static final Map<String, Object> prepareDataToSubmit(
			final String appName,
			final SecurityThreats threats,
			final long timestamp,
			final String hdivVersion,
			final boolean devModeEnabled,
			final Set<String> submittedApplications) {
		// Attacks are left out in dev mode. The artifact keys are present only when there are
		// artifacts. initialArtifact is true only the first time a given appName sends artifacts,
		// and the name is recorded in submittedApplications as a side effect.
		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("version", hdivVersion);
		data.put("timestamp", timestamp);
		data.put("appName", appName);
		data.put("devModeEnabled", Boolean.valueOf(devModeEnabled));
		data.put("platform", "JAVA");
		final List<AttackLog> attacksToSend = threats.getAttacksToSend();
		if (!devModeEnabled) {
			data.put("attacks", attacksToSend);
		}
		data.put("vulnerabilities", threats.getVulnerabilitiesToSend());
		final Set<Artifact> artifactsToSend = threats.getArtifactsToSend();
		final List<Dependency> dependencies = threats.getDependenciesToSend();
		if (!artifactsToSend.isEmpty()) {
			data.put("initialArtifact", Boolean.valueOf(!submittedApplications.contains(appName)));
			data.put("artifacts", artifactsToSend);
			data.put("dependencies", dependencies);
			submittedApplications.add(appName);
		}
		data.put("classifierRecords", threats.getClassifierRecordsToSend());
		return data;
	}

	@Override
	@Deprecated
	public SecurityThreats subscribe(final String appName) {
		return subscribe(Applications.getApplication(appName));
	}

	@Override
	public SecurityThreats subscribe(final Application app) {
		// Each application has at most one threats holder. All holders share the same counting
		// task, so requests from every application add to one counter.
		synchronized (threatsByApplication) {
			if (threatsByApplication.containsKey(app)) {
				return threatsByApplication.get(app);
			}
			final SecurityThreats threats = createThreats(countingTask);
			threatsByApplication.put(app, threats);
			return threats;
		}
	}

	/**
	 * This factory hook is overridden by FilteredSecurityThreatsFacade.
	 */
	SecurityThreats createThreats(final Runnable countingTask) {
		return new SecurityThreats(countingTask);
	}

	@Override
	@Deprecated
	public void unsubscribe(final String appName) {
		unsubscribe(Applications.getApplication(appName));
	}

	@Override
	public void unsubscribe(final Application app) {
		synchronized(threatsByApplication) {
			// Threats held for the application and not yet reported are discarded.
			threatsByApplication.remove(app);
		}
	}

	/**
	 * <p>
	 * Create address to connect with the Threats Submission API
	 * </p>
	 *
	 * @param consoleUrl Console's path. 
	 * 					 <br/> Example: https://consoleUrl:consolePort/consoleapp
	 *
	 * @return Threats API Url.
	 */
	public static String buildThreatsUrl(final String consoleUrl) {
		return consoleUrl + "/api/threats";
	}

	@Override
	public void registerSubmissionCallback(final Runnable submissionCallback) {
		// Until a callback is registered, the counting task counts nothing.
		this.submissionCallback = submissionCallback;
	}

	@Override
	public Consumer<String> andThen(final Consumer<String> other) {
		// Later reports post through other, and the returned consumer posts synchronously to the
		// threats URL.
		this.submitter = other;
		return new SyncConsumer();
	}

	/**
	 * <p>
	 * A {@link Consumer} that posts the collected information and rethrows connection errors.
	 * </p>
	 *
	 */
	class SyncConsumer implements Consumer<String> {

		@Override
		public void accept(final String data) {
			try {
				ConsoleConnectionManager.processRequest(ClientType.NO_CACHE_EXPANDED, threatsUrl, HttpMethod.POST, data);
			} catch (IOException e) {
				// Connection errors reach the caller unchecked.
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * <p>
	 * A {@link Consumer} that posts the collected information with the default client, ignoring connection errors.
	 * </p>
	 *
	 */
	class CachedConsumer implements Consumer<String> {

		@Override
		public void accept(final String data) {
			try {
				// Connection errors are dropped here and the payload is not retried.
				ConsoleConnectionManager.processRequest(ClientType.DEFAULT_EXPANDED, threatsUrl, HttpMethod.POST, data);
			} catch (IOException e) {}
		}

	}

}
