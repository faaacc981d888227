/*
 * Detects cross-site scripting by checking tainted values that reach the HTTP response and
 * reporting the detections that pass its filters through the parent analyzer. A detection with no
 * JavaScript rule match is reported only if HTML escaping would change its tainted text. A
 * JavaScript match for an enabled application is either reported at once or stored in a
 * per-request holder under the "HDIV_DELAYED_EXECUTION_CALLBACK" context key. At response end, or
 * when that holder runs, the stored matches are filtered against the script regions of the
 * finished response and then reported. On start it can also attach per-engine detector callbacks
 * to four template engines.
 */
package org.velriren.ee.agent.core.analyzers.dataflow;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.attack.EncodingRuleChecker;
import org.velriren.ee.agent.core.analyzers.instrument2.ConstructorInstrumenter;
import org.velriren.ee.agent.core.analyzers.httpoutput.WriteInternalVisitor;
import org.velriren.ee.agent.core.analyzers.html.HtmlScriptLocator;
import org.velriren.ee.agent.core.classloader.AgentTransformer;
import org.velriren.ee.agent.core.util.AgentUtils;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.analyzers.http.ResponseContentImpl;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.ConstructorCallback;

public class XssAnalyzer extends SpringFormAnalyzer implements HttpAnalyzer {
	
	/**
	 * Read once when the class loads, so a later change to the property has no effect on this
	 * flag.
	 */
	private static final boolean advancedXssEnabled = ConfigProperty.ADVANCED_XSS.isEnabled();
	
	/**
	 * Both sets stay empty and serve only as markers. isEnabledFor compares applicationNames
	 * against allApplications by identity, because the two empty sets would be equal by content.
	 */
	private static final Set<String> allApplications = new HashSet<>();
	private static final Set<String> noApplications = new HashSet<>();
	private static Set<String> applicationNames;
	
	static {
		// Three modes: enabled marks every application, the literal value "false" marks none, and
		// any other value is read as a list of application names.
		if(ConfigProperty.JS_XSS_PARSING.isEnabled()) {
			applicationNames = allApplications;
		} else if(ConfigProperty.JS_XSS_PARSING.getValue().equalsIgnoreCase("false")) {
			applicationNames = noApplications;
		} else {
			applicationNames = new HashSet<>(Arrays.asList(ConfigProperty.JS_XSS_PARSING.getMultiValues()));
		}
	}

	public XssAnalyzer() {
		super(VulnerabilityType.XSS, new EncodingRuleChecker());
	}

	@Override
	public ClassVisitor createVisitor(ClassVisitor visitor, InstrumentationHelper helper) {
		// The parent's visitor chain is built first and the Spring converter visitor wraps it. The
		// wrapper is added only for classes whose ancestors include AbstractHttpMessageConverter.
		visitor = super.createVisitor(visitor, helper);
		if (advancedXssEnabled
				&& helper.getAncestors().contains(LibraryPackages.SPRING.qualify(".http.converter.AbstractHttpMessageConverter"))) {
			visitor = new WriteInternalVisitor(visitor);
		}
		return visitor;
	}

	@Override
	public void start(Instrumentation inst) {
		super.start(inst);
		try {
			// Each call names a class, a method and the detector class the callback will load. An
			// UnmodifiableClassException from any call skips the calls after it.
			if (getPolicy().getDetectionPolicy() == DetectionPolicy.ON) {
				ConstructorInstrumenter.instrument("freemarker/core/DollarVariable", "accept",
						createCallback("FreemarkerLineDetector"));
				ConstructorInstrumenter.instrument("javax/faces/component/UIComponentBase", "encodeEnd",
						createCallback("FaceletsLineDetector"));
				ConstructorInstrumenter.instrument("org/apache/velocity/runtime/parser/node/SimpleNode", "render",
						createCallback("VelocityLineDetector"));
				ConstructorInstrumenter.instrument("org/apache/wicket/Page", "renderPage",
						createCallback("WicketLineDetector"));
			}
		} catch (UnmodifiableClassException us) {
			log.error("Error while instrumenting freemarker and facelets", us);
		}
	}

	/**
	 * A tainted value written to the response is reported, then checked as an attack against the
	 * rules of the status (checkAttack below).
	 */
	@Override
	public void log(TaintedObject<?> tainted) {
		super.log(tainted);
		// super.log runs even for a null argument. The attack check needs a non-null value that
		// isAllowed accepts.
		if (tainted != null && isAllowed(tainted)) {
			String value = tainted.getValueAsString();
			checkAttack(buildAttack(value, TaintedUtils.formatTainted(tainted, value), tainted));
		}
	}

	@Override
	protected boolean isViewAllowed(String name, int flags) {
		// Output written through these two writer classes is not treated as a view.
		return !"org.jboss.logmanager.handlers.WriterHandler".equals(name)
				&& !LibraryPackages.GSON.qualify(".stream.JsonWriter").equals(name);
	}

	public static void ignore(Object ignored) {
	}
	
	/**
	 * Each returned callback keeps its own consumer and loads it lazily from the class loader of
	 * the first sampled object. Samples are ignored while getTaintedObjects() is null. If accept
	 * throws, the class is loaded again and the call is retried once. A second failure installs
	 * noOpCallback, so later samples do nothing. If neither lookup succeeds, consumer stays null,
	 * and the NullPointerException follows the same retry path.
	 */
	private ConstructorCallback<Object> createCallback(final String detectorName) {
		return new ConstructorCallback<Object>() {
			Consumer<Object> consumer;

			@Override
			public void sample(Object sampled) {
				if (getTaintedObjects() != null) {
					if (consumer == null) {
						loadSupportClass(sampled);
					}
					try {
						consumer.accept(sampled);
					} catch (Exception e) {
						loadSupportClass(sampled);
						try {
							consumer.accept(sampled);
						} catch (Exception e4) {
							// give up on this detector and stop retrying
							consumer = noOpCallback;
						}
					}
				}
			}

			// Synchronized on the callback instance. The first lookup uses a fixed package plus
			// detectorName. If that throws, the second asks AgentTransformer for a servlet-hook
			// support class.
			private synchronized void loadSupportClass(Object sampled) {
				try {
					consumer = (Consumer<Object>) sampled.getClass().getClassLoader()
							.loadClass("org.velriren.enterprise.agent.core.filter.support." + detectorName)
							.newInstance();
				} catch (Throwable t) {
					try {
						consumer = (Consumer<Object>) AgentTransformer
								.findSupportClass(sampled.getClass().getClassLoader(),
										AgentTransformer.ServerHook.SERVLET, "support." + detectorName)
								.newInstance();
					} catch (Exception e2) {
						log.error("Error on callback", e2);
					}
				}
			}
		};
	}
	
	/**
	 * Shared by every isValidJson call.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Final consumer for a detector that failed twice, so its samples stop raising errors.
	 */
	private static final Consumer<Object> noOpCallback =  new Consumer<Object>() {
		@Override
		public void accept(Object t) {}
	};

	@Override
	public void onResponseEnd(Context ctx, HttpResponse rsp, ResponseContent content) {
		// With the filter on, the whole body is scanned here. Otherwise any entries deferred by
		// reportNowOrDefer are reported now.
		if (filterEnabled) {
			scanRequest(content.get().asString());
		}
		else {
			processDelayed((DelayedExecution) ctx.getRequest().getContext("HDIV_DELAYED_EXECUTION_CALLBACK"), content);
		}
		// The parent's end-of-response handling runs after the XSS-specific step in both branches.
		super.onResponseEnd(ctx, rsp, content);
	}

	/**
	 * True when every application is marked. Otherwise it is true only for a non-null application
	 * whose name is in the set.
	 */
	private boolean isEnabledFor(Application application) {
		return applicationNames == allApplications 
				|| (application != null && applicationNames.contains(application.getName()));
	}

	@Override
	public ResponseProcessorType getResponseProcessorType() {
		// Response content is requested when the filter scans the whole body or when deferred
		// JavaScript matches may need the body for addClassIfPresent.
		if (filterEnabled || isEnabledFor(ContextHolder.getApplication())) {
			return ResponseProcessorType.CONTENT;
		}
		return ResponseProcessorType.NONE;
	}

	/**
	 * The filtering step removes matches from each detection's list in place before the detection
	 * reaches the parent's checkAttack.
	 */
	private void processDelayed(DelayedExecution execution, ResponseContent content) {
		if (execution == null) {
			return;
		}
		List<DelayedEntry> entries = execution.entries;
		if (entries == null || entries.isEmpty()) {
			return;
		}
		addClassIfPresent(entries, content.get().asString());
		for (DelayedEntry e : entries) {
			// Calls the parent directly; this class's checkAttack would send JavaScript matches
			// back into reportNowOrDefer and defer them again.
			super.checkAttack(e.detection);
		}
	}

	/**
	 * Per-request holder for deferred detections, stored in the request context by
	 * reportNowOrDefer. It is inner, not static, so run can call processDelayed.
	 */
	class DelayedExecution implements Runnable {

		HttpRequest request;
		List<DelayedEntry> entries = new ArrayList<>();

		public DelayedExecution(HttpRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			try {
				HttpResponse rsp = ContextHolder.getHttpResponse();
				if (rsp != null) {
					processDelayed(this, new ResponseContentImpl(rsp));
				}
			} finally {
				// The finally block clears the key even when processing throws, so a later
				// deferral on the same request creates a fresh holder.
				request.removeContext("HDIV_DELAYED_EXECUTION_CALLBACK");
			}
		}

		public void addEntry(DelayedEntry entry) {
			entries.add(entry);
		}
	}

	public static class DelayedEntry {
		
		/**
		 * Length of the response content when the detection was deferred. It is passed to
		 * isRangeTainted later.
		 */
		int contentLength;
		DetectionResult detection;

		public DelayedEntry(int contentLength, DetectionResult detection) {
			this.contentLength = contentLength;
			this.detection = detection;
		}
	}

	// Drops JavaScript matches whose tainted range is not inside a script context of the response
	public static void addClassIfPresent(List<DelayedEntry> results, String response) {
		// Parse failures are ignored so the filtering below still runs.
		HtmlScriptLocator locator = new HtmlScriptLocator();
		try {
			locator.findRanges(response);
		} catch (Exception e) {
		}
		for (DelayedEntry entry : results) {
			TaintedInfo ti = entry.detection.getTaintedInfo();
			// When the first match's text, at the recorded length, is not in a script range, every
			// JavaScript match is removed and the entry is done. Otherwise, if the tainted
			// parameter parses as JSON and the first match is a JavaScript rule, only the
			// self-executing-function and object-property rules are dropped. For example, a
			// parameter such as {"a":1} could trip these rules.
			if (ti.getValue() != null
					&& !locator.isRangeTainted(ti, entry.detection.getMatches().get(0).getMatched(),
							entry.contentLength)) {
				Iterator<Match> matches = entry.detection.getMatches().iterator();
				while (matches.hasNext()) {
					if (isJavaScriptMatch(matches.next().getDesc())) {
						matches.remove();
					}
				}
				continue;
			}
			if (ti.getParameterValue() != null
					&& isJavaScriptMatch(entry.detection.getMatches().get(0).getDesc())
					&& isValidJson(ti.getParameterValue())) {
				Iterator<Match> matches = entry.detection.getMatches().iterator();
				while (matches.hasNext()) {
					Match match = matches.next();
					if ("Detects self-executing JavaScript functions".equals(match.getDesc())
							|| "Detects JavaScript object properties and methods".equals(match.getDesc())) {
						matches.remove();
					}
				}
			}
		}
	}

	// Returns false only when the content is not valid JSON
	public static boolean isValidJson(String content) {
		// Exceptions other than JsonProcessingException are swallowed and the method returns true.
		try {
			objectMapper.readTree(content);
		} catch (JsonProcessingException e) {
			return false;
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	public String describeSource(String basename, VulnerabilitySourceInfo info) {
		// The name is lower-cased only for matching, and the original casing is returned. The
		// check uses contains, so "Index.JSP" in an application "shop" gives "shop#Index.JSP", and
		// ".jspf" also matches.
		String name = basename.toLowerCase();
		if (name.contains(".jsp") || name.contains(".tag")) {
			Application application = TaintedUtils.getApplication(info);
			if (application != null) {
				return application.getName() + "#" + basename;
			}
		}
		return basename;
	}
	
	private static boolean isJavaScriptMatch(String desc) {
		// Any description that contains "JavaScript" counts, plus three exact descriptions.
		return desc.contains("JavaScript")
				|| desc.equals("Detects possible includes and typical script methods")
				|| desc.equals("Detects possible event handlers")
				|| desc.equals("Detects very basic XSS probings")
				;
	}

	@Override
	public boolean accepts(HttpRequest req) {
		return !req.isStaticRequest();
	}

	@Override
	public void checkAttack(DetectionResult detection) {
		// A detection with no matches is never reported.
		if (detection.getMatches().isEmpty()) {
			return;
		}
		boolean takeReport;
		// JavaScript matches for an enabled application may be deferred. JavaScript matches for
		// other applications are reported. Non-JavaScript detections are reported only when
		// escaping alters the tainted text.
		boolean isJSRule = hasJavaScriptMatch(detection.getMatches());
		if (isJSRule && isEnabledFor(detection.getApplication())) {
			takeReport = reportNowOrDefer(detection);
		} else {
			if (isJSRule || changesWhenEscaped(detection)) {
				takeReport = true;
			} else {
				takeReport = false;
			}
		}		
		if (takeReport) {
			super.checkAttack(detection);
		}
	}

	// Defers the report until the response is complete; returns false when deferred
	private boolean reportNowOrDefer(DetectionResult result) {
		HttpRequest req = result.getHttpRequest();
		Application application = result.getApplication();
		Exclusion.ActionType action = getPolicy().resolveActionType(result);

		// A SANITIZE action on a detection with a vulnerability is reported now and not deferred.
		if (result.getVulnerability() != null && action == Exclusion.ActionType.SANITIZE) {
			return true;
		}

		double score = result.getScore();
		// Deferral needs all of these: detection active, score at or above the blocking threshold,
		// a request and an application, blocking not NONE, and the application enabled in the
		// policy. If any one fails, the detection is reported at once.
		if (canDetect() && score >= getPolicy().getBlockingThreshold() && req != null && application != null
				&& canBlock() != ProtectionType.NONE && getPolicy().isAppEnabled(application)) {
			DelayedExecution attack = (DelayedExecution) req.getContext("HDIV_DELAYED_EXECUTION_CALLBACK");
			// One holder per request. Later detections are added to it.
			if (attack == null) {
				attack = new DelayedExecution(result.getHttpRequest());
				req.setContext("HDIV_DELAYED_EXECUTION_CALLBACK", attack);
			}
			HttpResponse rsp = ContextHolder.getHttpResponse();
			ResponseContent content = new ResponseContentImpl(rsp);
			// The recorded length marks how much of the response existed when the match was seen.
			attack.addEntry(new DelayedEntry(content.get().asString().length(), result));
			return false;
		}
		return true;
	}

	private boolean changesWhenEscaped(DetectionResult result) {
		TaintedInfo ti = result.getTaintedInfo();
		// Ranges come from TaintedUtils.obtainRanges(ti, false). An empty range list gives false.
		if (ti.getValue() != null) {
			for (String rangeString : TaintedUtils.obtainRanges(ti, false)) {
				// True if any tainted range holds characters that HTML escaping changes. For
				// example, "<b>" becomes "&lt;b&gt;".
				if (!rangeString.equals(AgentUtils.escapeHtml4(rangeString))) {
					return true;
				}
			}
			return false;
		} else {
			// Without a tainted value, the detection's evidence string is tested instead.
			String evidence = result.getEvidence();
			if (!evidence.equals(AgentUtils.escapeHtml4(evidence))) {
				return true;
			}
		}
		return false;
	}

	private boolean hasJavaScriptMatch(List<Match> matches) {
		for (int i = 0; i < matches.size(); i++) {
			String desc = matches.get(i).getDesc();
			if (isJavaScriptMatch(desc)) {
				return true;
			}
		}
		return false;
	}
}
