/*
 * Collects security findings for each HTTP request into a DevtoolData record held by
 * ContextHolder, then either appends a generated developer toolbar to the response or stores the
 * record for a later page. prepareDevToolData creates the record, addInfo fills it while the
 * request runs, and processDevToolResponse decides whether to append the toolbar now or save the
 * record in this handler's in-memory repository. isToolBarRequest answers the "/hdiv-devtool"
 * endpoints: data deletion, a lock toggle, log and health downloads, finding details by UUID, and
 * static toolbar content. Vulnerabilities reported while no record is in the context go into the
 * per-application map from DevtoolData.getCodeVulnerabilities(). Every access to that map
 * synchronizes on it. Its entries are merged into the first stored record when data is read, and
 * they are cleared after a toolbar is appended.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.DevtoolDataRepository;
import org.velriren.ee.commons.agent.services.dataflow.ProfileData;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.HdivLogReader;
import org.velriren.ee.commons.app.HttpDetails;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.internal.MemoryDevtoolDataRepository;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.DevtoolDataId;
import org.velriren.ee.commons.app.services.HealthReportBuilder;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.AutoCloseable;
import org.velriren.ee.commons.threat.SQLQuery;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;

/*
 * Base implementation of the toolbar handler
 */

public class BaseToolbarHandler implements ToolbarHandler {

	/**
	 * When false, getConfig returns null and processDevToolResponse returns at once, so no toolbar
	 * is written or appended; addInfo still collects findings.
	 */
	protected boolean enabled = true;

	protected Application app;

	/**
	 * Compiled from TOOLBAR_PATTERNS in the constructor; a request URI that fully matches any of
	 * them gets no toolbar appended.
	 */
	private final List<Pattern> patterns = new ArrayList<>();

	/**
	 * Read once when the class loads, as a semicolon-separated list of regular expressions.
	 */
	private static final String TOOLBAR_PATTERNS = ConfigProperty.TOOLBAR_DISABLED_PATTERNS.getValue();

	private static final Logger logger = LoggerFactory.getLogger(ToolbarHandler.class.getSimpleName());

	private static final String DELETE_TOOLBAR_DATA = "/hdiv-devtool/DELETETOOLBARDATA";

	private static final String LOCK_UNLOCK_ANALYZERS = "/hdiv-devtool/lockanalyzers";

	private static final String DETAILS_ANALYZERS = "/hdiv-devtool/details/";

	private static final String TRACE_FILE = "/hdiv-devtool/hdivAgentLog.hlg";

	private static final String HEALTH_FILE = "/hdiv-devtool/health.zip";

	private static final String HTTP_DETAILS_ANALYZERS = "/hdiv-devtool/httpdetails/";

	private static final String TOOLBAR_JS = "toolbar.js";

	protected DevtoolDataRepository devtoolDataRepository;

	/**
	 * Generates the toolbar markup and the detail pages, and serves static toolbar content by URI.
	 */
	DevTool devTool = ServiceRegistryFactory.get(DevTool.class);

	/**
	 * Shared no-op resource returned by the default prepareForWriting.
	 */
	private static AutoCloseable EMPTY = () -> {
	};

	public BaseToolbarHandler(Application app) {
		super();
		this.app = app;
		// Each handler instance creates its own repository, so stored request data is only visible
		// through this instance.
		this.devtoolDataRepository = new MemoryDevtoolDataRepository();
		// Init toggle toolbar disabled data
		if ((TOOLBAR_PATTERNS != null) && (TOOLBAR_PATTERNS.length() != 0)) {
			// For example ".*\.json;/api/.*" gives two patterns; an invalid expression throws
			// PatternSyntaxException out of the constructor.
			for (String p : TOOLBAR_PATTERNS.split(";")) {
				patterns.add(Pattern.compile(p));
			}
		}
	}

	@Override
	public boolean addInfo(SecurityInfo info) {
		// Always returns true; with no application the info is dropped.
		if (app != null) {
			DevtoolData devtoolData = ContextHolder.getDevtoolData();
			if (devtoolData != null) {
				if (info instanceof SQLQuery) {
					boolean include = true;
					// Walks the current stack from the top and picks the first frame that is
					// always included or is not a common frame; that frame becomes the query's
					// reported class and line.
					StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
					for (StackTraceElement s : stacks) {
						if (StringUtils.existPrefixWithinArray(Application.ALWAYS_INCLUDED_STACKS, s.getClassName())
								|| !StringUtils.existPrefixWithinArray(Application.COMMON_STACKS, s.getClassName())) {
							// A query whose first qualifying frame lies under
							// org.velriren.ee.session.external still gets its location set, but it
							// is not added to the record.
							if (s.getClassName().startsWith("org.velriren.ee.session.external")) {
								include = false;
							}
							((SQLQuery) info).setClassName(s.getClassName());
							((SQLQuery) info).setLineNumber(s.getLineNumber());
							// Only the first qualifying frame is used; if none qualifies, the
							// location is left unset and the query is still included.
							break;
						}
					}
					if (include) {
						devtoolData.addQueries((SQLQuery) info);
					}
				} else if (info instanceof SourceCodeVulnerability) {
					devtoolData.addVulnerability((SourceCodeVulnerability) info);
				} else if (info instanceof AttackLog) {
					devtoolData.addAttackLog((AttackLog) info);
				}
			}
			else if (info instanceof SourceCodeVulnerability){
				// No request in progress: keep the vulnerability per application
				synchronized (DevtoolData.getCodeVulnerabilities()) {
					// The lock on the shared map also guards the lists inside it, matching
					// getDevToolData and clearAppData.
					List<SourceCodeVulnerability> vulns = DevtoolData.getCodeVulnerabilities().get(app.getName());
					if(vulns == null){
						vulns = new ArrayList<>();
						DevtoolData.getCodeVulnerabilities().put(app.getName(), vulns);
					}
					vulns.add((SourceCodeVulnerability) info);
				}
			}
		}
		return true;
	}

	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private boolean ignoredURL(String url) {
		for (Pattern p : patterns) {
			// matches() requires the whole URI to match, so the pattern "/api" does not match
			// "/api/x".
			if (p.matcher(url).matches()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void saveDevToolDataInMemoryRepository(HttpRequest request) {
		// Expects prepareDevToolData to have put a record in the context; with none, setRedirect
		// throws NullPointerException. The remove then save replaces any record stored under this
		// id.
		DevtoolDataId devToolId = DevtoolDataId.createFromRequest(request);
		DevtoolData devtoolData = ContextHolder.getDevtoolData();
		devtoolData.setRedirect(true);
		devtoolDataRepository.remove(devToolId);
		devtoolDataRepository.saveDevtoolData(devtoolData, devToolId);
	}
	
	@Override
	public boolean isToolBarRequest(String uri, HttpRequest request, HttpResponse response) {
		// Binds the application and request in ContextHolder for the whole check and releases them
		// when the try block exits.
		try (AutoCloseable transaction = ContextHolder.transaction(app, request)) {
			if (uri.contains(DELETE_TOOLBAR_DATA)) {
				// The match uses contains, so any URI holding the delete path qualifies; a "-EXT"
				// ending redraws the extended toolbar, otherwise the base one.
				String contextPath = uri.endsWith("-EXT") ? "/hdiv-devtool-ext" : "/hdiv-devtool";
				devtoolDataRepository.removeOldData(DevtoolDataId.createFromRequest(request));
				writeToolbar(contextPath, request, response);
				ProfileData.clear();
				return true;
			} else if (uri.equals(LOCK_UNLOCK_ANALYZERS)) {
				// Each call flips the flag, so two calls restore the original value.
				ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED
						.setValue(!ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled());
				writeToolbar("/hdiv-devtool", request, response);
				return true;
			} else if (uri.equals(TRACE_FILE)) {
				// return log file
				response.header("Content-Type", "text/plain");
				response.writeToReal(new FileInputStream(org.velriren.ee.commons.app.Logger.getTrace()));
				return true;
			} else if (uri.equals(HEALTH_FILE)) {
				// return health report
				File file = HealthReportBuilder.create(3).fileSize(100 * 1024 * 1024).description("diagnosisInfo")
						.dumpAndGet();
				// When no report file is produced, a plain-text message is sent instead of the
				// zip.
				if (file != null) {
					response.header("Content-Type", "application/zip");
					response.writeToReal(new FileInputStream(file));
				} else {
					response.header("Content-Type", "text/plain");
					response.getWriter().write("No report created");
				}
				return true;
			} else if (uri.startsWith(DETAILS_ANALYZERS) || uri.startsWith(HTTP_DETAILS_ANALYZERS)) {
				boolean deviceData = uri.startsWith(DETAILS_ANALYZERS);
				// The id is the rest of the URI after the prefix, e.g.
				// "/hdiv-devtool/details/<uuid>" gives "<uuid>"; the details prefix selects
				// source-code details, the other selects HTTP details.
				String id = deviceData ? uri.substring(DETAILS_ANALYZERS.length()) : uri.substring(HTTP_DETAILS_ANALYZERS.length());
				if (id != null && id.length() > 0) {
					UUID hash = null;
					try {
						hash = UUID.fromString(id);
					} catch (final IllegalArgumentException e) {
						// A malformed UUID ends the request as handled, with an empty body.
						return true;
					}
					// Searches the records for this request's id first, then every stored id,
					// stopping at the first match.
					List<DevtoolData> lastData = getDevToolData(DevtoolDataId.createFromRequest(request));
					if (lastData != null) {
						SecurityInfo vulnerability = findById(lastData, hash);
						if (vulnerability == null) {
							for (String uuid : devtoolDataRepository.getIds()) {
								vulnerability = findById(devtoolDataRepository.get(uuid), hash);
								if (vulnerability != null) {
									break;
								}
							}
						}
						// findById only returns SourceCodeVulnerability or AttackLog entries, or
						// null when nothing matched.
						response.getWriter().write(deviceData ? devTool.generateDetails((SourceCodeVulnerability) vulnerability, hash) : devTool.generateHttpDetails((HttpDetails) vulnerability, hash));
					}
				}
				return true;
			} else {
				List<DevtoolData> allData = getDevToolData(DevtoolDataId.createFromRequest(request));
				if (allData != null && !allData.isEmpty()) {
					// Puts the first stored record into the context so DevTool.getDevToolInfo can
					// read it, and clears it right after.
					ContextHolder.setDevtoolData(allData.get(0));
				}
				String cleanData = getDevToolCleanData(uri, request, response);
				ContextHolder.setDevtoolData(null);
				// Null means DevTool has no content for this URI, so the URI itself (e.g.
				// "/hdiv-devtool-complete") selects the toolbar; "reloadToolbar" draws the base
				// toolbar. If getConfig knows neither, false tells the caller this is not a
				// toolbar request.
				if (null == cleanData || "reloadToolbar".equals(cleanData)) {
					if(!writeToolbar(cleanData != null ? "/hdiv-devtool" : uri, request, response)) {
						return false;
					}
				}
				return true;
			}
		} catch (Exception e) {
			// Any failure, including a missing log file, is logged and reported as not handled.
			logger.error("Error processing toolbar checks in uri:" + uri, e);
		}
		return false;
	}

	private boolean writeToolbar(String uri, HttpRequest request, HttpResponse response) {
		// Writes nothing and returns false when the handler is disabled or the URI is not a known
		// toolbar URI.
		DevTool.Configuration.DevtoolConfigurationBuilder configurationBuilder = getConfig(uri, request);
		if (configurationBuilder != null) {
			response.allowCORS();
			response.getWriter().write(devTool.generateToolbar(configurationBuilder));
			return true;
		}
		return false;
	}
	
	private DevTool.Configuration.DevtoolConfigurationBuilder request(HttpRequest request) {
		return request(request, getDevToolData(DevtoolDataId.createFromRequest(request)));
	}
	
	private DevTool.Configuration.DevtoolConfigurationBuilder request(HttpRequest request, List<DevtoolData> lastData) {
		return DevTool.Configuration.builder()
				.devtoolData(lastData)
				.contextPath(request.getContextPath());
	}
	
	private DevTool.Configuration.DevtoolConfigurationBuilder getConfig(String uri, HttpRequest request) {
		if(!enabled) {
			return null;
		}
		if (uri.equals("/hdiv-devtool")) {
			return request(request);
		} else if (uri.equals("/hdiv-devtool-complete")) {
			return request(request).fullBar(true).link(getLink(request, "ext"));
		} else if (uri.equals("/hdiv-devtool-ext")) {
			return request(request)
			.link(getLink(request, "ext"));
		} else if (uri.equals("/hdiv-devtool-trace")) {
			// The trace toolbar shows data only when debug logging is on and the file trace level
			// is FINE or finer; otherwise it is marked invalid.
			if (!logger.isDebugEnabled() || !isFileTrace()) {
				return request(request).invalidData(true);
			}
			return request(request, getTraceFileDevtoolData()).fullBar(true);
		}
		return null;
	}
	
	private static String getLink(HttpRequest request, String inc) {
		return getBaseUrl(request) + "/hdiv-devtool" + "-" + inc;
	}

	private static String getBaseUrl(HttpRequest request) {
		String uri = request.getAbsoluteUri();
		String contextPath = request.getContextPath();
		String base = "";
		if (contextPath.length() > 0) {
			base = uri.substring(0, uri.indexOf(contextPath) + contextPath.length());
		} else {
			base = uri.substring(0, uri.indexOf("/", uri.indexOf("://") + 3));
		}
		return base;
	}
	
	private final boolean isAjax(HttpRequest request) {
		// True if either the X-Requested-With or the Faces-Request header marks the request as
		// asynchronous.
		return ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With")) ? true
				: "partial/ajax".equalsIgnoreCase(request.getHeader("Faces-Request")));
	}

	
	static boolean isFileTrace() {
		String value = ConfigProperty.TRACE_FILE_LEVEL.getValue();
		return value.equals("FINE") || value.equals("FINER") || value.equals("FINEST") || value.equals("ALL");
	}

	private final List<DevtoolData> getDevToolData(DevtoolDataId devtoolDataId) {
		// An unknown id yields a new empty list, to which nothing is merged.
		List<DevtoolData> devtoolData = devtoolDataRepository.get(devtoolDataId);
		if (devtoolData == null) {
			return new ArrayList<>();
		} else {
			if (!devtoolData.isEmpty()) {
				// Add the library vulnerabilities to the initial requests stored.
				List serverDependencies = DevtoolData.getServerDependencies().get(app.getName());
				if (serverDependencies != null) {
					// Server dependencies and application-level vulnerabilities are added to the
					// first record each time data is read.
					devtoolData.get(0).addInitialVulnerableDependencies(serverDependencies);
				}
				synchronized (DevtoolData.getCodeVulnerabilities()) {
					List<SourceCodeVulnerability> vulns = DevtoolData.getCodeVulnerabilities().get(app.getName());
					if(vulns != null) {
						for(int i = 0; i < vulns.size(); i++) {
							SourceCodeVulnerability vuln = vulns.get(i);
							devtoolData.get(0).addVulnerability(vuln);
						}
					}
				}
			}
		}
		return devtoolData;
	}

	
	public static String getContentType(String uri) {
		// Chosen by suffix only, e.g. "bar.min.js" gives application/javascript; anything
		// unmatched is treated as HTML.
		if (uri.endsWith(".js")) {
			return "application/javascript";
		}
		if (uri.endsWith(".css")) {
			return "text/css";
		}
		if (uri.endsWith(".png")) {
			return "image/png";
		}
		return "text/html";
	}

	private String getDevToolCleanData(String uri, HttpRequest request, HttpResponse response) {
		if (uri.endsWith(TOOLBAR_JS)) {
			// Loading toolbar.js purges old data for this request's id before the content is
			// served.
			devtoolDataRepository.removeOldData(DevtoolDataId.createFromRequest(request));
		}
		return getDevToolData(uri, request, response);
	}

	public static String getDevToolData(String uri, HttpRequest request, HttpResponse response) {
		String devToolData = ServiceRegistryFactory.get(DevTool.class).getDevToolInfo(uri);
		if (null != devToolData && !"reloadToolbar".equals(devToolData)) {
			if (uri.endsWith(TOOLBAR_JS)) {
				// Every "SERVER" token in toolbar.js is replaced with the request's base URL.
				devToolData = devToolData.replace("SERVER", getBaseUrl(request));
			}
			// The body is written only for real content; null and "reloadToolbar" are returned to
			// the caller untouched.
			response.header("Content-Type", getContentType(uri));
			PrintWriter pw = response.getWriter();
			pw.print(devToolData);
			pw.flush();
		}
		return devToolData;
	}

	private List<DevtoolData> getTraceFileDevtoolData() {
		HdivLogReader vulnerabilityReader = new HdivLogReader();
		FileReader fileReader = null;
		try {
			// An IOException while opening or parsing the log gives an empty list; the reader is
			// closed in every case.
			fileReader = new FileReader(ConfigProperty.fileOnConfigDir("hdivAgentLog.hlg"));
			Vulnerabilities hdivVulnerabilities = vulnerabilityReader.parse(new BufferedReader(fileReader));
			return devTool.getDevToolData(hdivVulnerabilities, app.getName());
		} catch (IOException e) {
			return Collections.emptyList();
		} finally {
			IOUtils.closeQuietly(fileReader);
		}
	}
	
	private SecurityInfo findById(List<DevtoolData> data, UUID hash) {
		// For each record, source-code vulnerabilities are checked before attack logs, and the
		// first id match wins.
		for (int i = 0; i < data.size(); i++) {
			DevtoolData allData = data.get(i);
			for (SourceCodeVulnerability vulnerability : allData.getVulnerabilities()) {
				if (vulnerability.getId().equals(hash)) {
					if (logger.isTraceEnabled()) {
						logger.trace("DevtoolDetails. generateToolbar: vulnerability.getHash(): "
								+ vulnerability.getId() + " | hash: " + hash);
					}
					return vulnerability;
				}
			}
			for (AttackLog vulnerability : allData.getAttackLogs()) {
				if (vulnerability.getId().equals(hash)) {
					if (logger.isTraceEnabled()) {
						logger.trace("DevtoolDetails. generateToolbar: vulnerability.getHash(): "
								+ vulnerability.getId() + " | hash: " + hash);
					}
					return vulnerability;
				}
			}
		}
		return null;
	}
	
	//these errors should be shown only one time
	private final void clearAppData() { 
		// The list is emptied in place and its map entry kept, so later reports append to the same
		// list.
		synchronized (DevtoolData.getCodeVulnerabilities()) {
			List<SourceCodeVulnerability> vulns = DevtoolData.getCodeVulnerabilities().get(app.getName());
			if(vulns != null) {
				vulns.clear();
			}
		}
	}

	@Override
	public void prepareDevToolData(HttpRequest request) {
		// A fresh record for each request, stored in the context so that addInfo and
		// processDevToolResponse find it.
		DevtoolData devtoolData = new DevtoolData();
		devtoolData.setInitialRequestDate(new Date());
		devtoolData.setUri(request.getUri());
		devtoolData.setMethod(request.getMethod());
		DevtoolDataId devToolId = DevtoolDataId.createFromRequest(request);
		devtoolData.setDevtoolDataId(devToolId);
		ContextHolder.setDevtoolData(devtoolData);
	}

	@Override
	public void appendToolbar(ResponseContent content, HttpRequest request, HttpResponse response) {
		DevtoolData devtoolData = ContextHolder.getDevtoolData();
		// Does nothing when no record was prepared for this request.
		if(devtoolData != null) {
			appendToolbar(devtoolData, content, request, response);
		}
	}

	private void appendToolbar(DevtoolData devtoolData, ResponseContent content, HttpRequest httpRequest, HttpResponse httpResponse) {
		DevtoolDataId id = DevtoolDataId.createFromRequest(httpRequest);
		// Stamps the end date and status, replaces old data, saves, and then reads back the merged
		// list so the toolbar includes this request. clearAppData runs after that read, so
		// application-level vulnerabilities are shown once.
		devtoolData.setEndRequestDate(new Date());
		devtoolData.setStatusCode(httpResponse.getStatus());
		devtoolDataRepository.removeOldData(id);
		devtoolDataRepository.saveDevtoolData(devtoolData, id);
		List<DevtoolData> lastData = getDevToolData(id);
		clearAppData();
		if (!lastData.isEmpty()) {
			content.get().append(devTool.generateToolbar(DevTool.Configuration.builder()
					.devtoolData(lastData)
					.contextPath(httpRequest.getContextPath()).fullBar(true)
					));
		}
	}

	@Override
	public void processDevToolResponse(ResponseContent content, HttpRequest request, HttpResponse response) {
		int status = response.getStatus();
		DevtoolData devtoolData = null;
		// Skips when disabled, when no record exists, or for a 304 with no vulnerabilities; a 304
		// carrying one vulnerability goes on and is saved below.
		if(!enabled || (devtoolData = ContextHolder.getDevtoolData()) == null || (status == 304 && devtoolData.getVulnerabilities().isEmpty())) {
			return;
		}
		// The hook's resource is closed before the finally block clears the context.
		try(AutoCloseable writing = prepareForWriting(response, content)){
			boolean async = isAjax(request);
			if(isReadyForToolbar(status, async, content)) {
				String uri = request.getUri();
				if (!ignoredURL(uri) && validContentType(uri, response.getContentType(), content )) {
					appendToolbar(devtoolData, content, request, response);	
				}
			}
			else {
				// Redirects, asynchronous calls, 304s and empty bodies get no toolbar; their
				// record is saved so a later page can show it.
				devtoolData.setAjaxRequest(async);
				devtoolData.setRedirect(status == 302);
				devtoolData.setEndRequestDate(new Date());
				devtoolData.setStatusCode(status);
				devtoolDataRepository.saveDevtoolData(devtoolData, devtoolData.getDevtoolDataId());
			}
		}catch (Throwable e) {
			ThrowableUtils.hdivHandle(logger, "Error processDevToolResponse", e);
		}
		finally {
			// The context record is cleared on every path, including errors.
			ContextHolder.setDevtoolData(null);
		}
	}
	
	protected AutoCloseable prepareForWriting(HttpResponse response, ResponseContent content) {
		// Subclasses may return a resource that stays open while the toolbar is written.
		return EMPTY;
	}

	private boolean isReadyForToolbar(int status, boolean async, ResponseContent content) {
		// Example: 200, synchronous and non-empty gives true; 302, 304, an asynchronous call or
		// empty content gives false.
		return status != 304 && !async && status != 302 && !content.isEmpty();
	}

	private boolean validContentType(String uri, String contentType, ResponseContent content) {
		if(contentType != null) {
			// A declared HTML type is accepted, or is checked against the body when the HTML-only
			// flag is on; any other declared type is refused and logged; with no type, the body
			// decides unless the flag is on.
			if( contentType.contains("html")) {
				if(ConfigProperty.TOOLBAR_ONLY_IN_HTML_RESPONSES.isEnabled()) {
					return content.isHtml();
				}
				return true;
			}
			logger.info("Toolbar not included in {} not html content apparently", uri);
			return false;
		}
		else if(ConfigProperty.TOOLBAR_ONLY_IN_HTML_RESPONSES.isEnabled()) {
			return false;
		}
		return content.isHtml();
	}
}
