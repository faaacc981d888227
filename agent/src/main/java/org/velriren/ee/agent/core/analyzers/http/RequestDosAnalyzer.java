/*
 * Throttles HTTP requests per client IP using JSON-defined rules taken from IpBlockSettings. For
 * each request, onRequestStart collects the remote and forwarded IPs and drops any IP that a
 * blacklist rule matches. It then passes each remaining IP to the checker of every window rule
 * that matches the request, and a checker returning true adds its rule's Match. checkEntries then
 * reports one piece of evidence per IP that has matches, and rethrows a block raised while
 * reporting. onSettingsUpdate rebuilds both rule lists whenever the rule strings change, and the
 * RESET command clears the window rules' counters.
 */
package org.velriren.ee.agent.core.analyzers.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.com.fasterxml.jackson.annotation.JsonAutoDetect;
import lib.com.fasterxml.jackson.databind.DeserializationFeature;
import lib.com.fasterxml.jackson.databind.JsonNode;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.IpBlockSettings;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.AttackBlockedError;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.WindowTimeBasedEventChecker;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.AbstractRuleChecker;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.app.model.RuleChecker;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class RequestDosAnalyzer extends HttpBaseAnalyzer {

	/** Used for rules to check */
	final private RuleList windowCheckers = new RuleList();
	
	/** Contains current Blacklisted Rules */
	final private RuleList blacklistCheckers = new RuleList();
	
	/**
	 * Configured in the constructor to bind rule JSON straight into fields and to ignore keys the
	 * Rule type lacks, such as the numeric limits that parseRule reads separately.
	 */
	final private ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * One pattern checker instance shared by every parsed rule.
	 */
	final private RuleChecker patternChecker;

	/**
	 * Rule list text last seen by updateSignature. It is null before the first settings update, so
	 * the first update always builds the rules.
	 */
	private String ruleSignature;

	private String blacklistSignature;

	protected RequestDosAnalyzer() {
		this(new IpBlockSettings());
	}

	protected RequestDosAnalyzer(AttackAnalyzer settings) {
		this(VulnerabilityType.REQUEST_DOS, settings);
	}

	protected RequestDosAnalyzer(VulnerabilityType vulnerability, AttackAnalyzer settings) {
		super(vulnerability, settings);
		// Field visibility ANY lets Jackson fill Rule fields without setters. With
		// FAIL_ON_UNKNOWN_PROPERTIES off, extra keys in a rule do not make readValue throw.
		objectMapper.setVisibility(objectMapper.getVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY));
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		patternChecker = new AbstractRuleChecker();
	}
	
	@Override
	public boolean canDetect() {
		return false;
	}

	@Override
	public ProtectionType canBlock() {
		return ProtectionType.CAPTCHA;
	}

	@Override
	public void onRequestStart(HttpRequest request) {
		super.onRequestStart(request);
		
		// retrieve request contents
		RequestInfo requestInfo = request.getRequestInfo();
		
		// Keys are the IPs to check and values are the matches found for them. A null value means
		// no rule fired, and checkEntries skips such entries.
		Map<String, List<Match>> entries = new HashMap<String, List<Match>>(2);
		String ip = requestInfo.remoteHostIp;
		String session = requestInfo.forwardedIp;
		entries.put(ip, null);
		// The forwarded IP is added only when it differs from the remote IP, so equal addresses
		// give a single entry and are checked once per rule.
		if (!session.equals(ip)) {
			entries.put(session, null);
		}
		
		if (log.isTraceEnabled()) {
			log.trace("Ips on request to check:" + entries.keySet());
		}
		
		Application application = ContextHolder.getApplication();
		Iterator<String> entryIterator = entries.keySet().iterator();
		
		// An IP matched by any blacklist rule is removed through the iterator. No window rule is
		// run for it and no evidence is reported for it.
		while (entryIterator.hasNext()) {
			ip = entryIterator.next();

			if (this.blacklistCheckers.isBlacklisted(Arrays.asList(ip), request, application)) {
				entryIterator.remove();
			}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("Ips to check on blacklist:" + entries.keySet());
		}
		
		// match rules, and note the result
		for (Map.Entry<String, List<Match>> entry : entries.entrySet()) {
			ip = entry.getKey();
			
			// Yields at most the first rule of each name, with app-specific rules ahead of global
			// ones. Each yielded rule's checker is then called with this IP.
			List<RuleWindowChecker> ruleChecker = windowCheckers.matchRules(Arrays.asList(ip), request, application);
			for (RuleWindowChecker checker : ruleChecker) {
				checker.startCheck();
				// A true result adds the rule's Match. The list is created lazily, so IPs without
				// hits keep a null value.
				if (checker.check(ip)) {
					if (entry.getValue() == null) {
						entry.setValue(new ArrayList<Match>(4));
					}
					entry.getValue().add(checker.toMatch());
					if (log.isTraceEnabled()) {
						log.trace("Ips:" + entry.getKey() + " match:" + entry.getValue());
					}
				}
			}
		}
		
		// Reporting starts only after every IP has been checked, so a block raised while reporting
		// one IP cannot skip the checks of another.
		checkEntries(entries, request);
		
	}

	/**
	 * 
	 * Check if a collection of entries has matches, and reports the result.
	 * <p>
	 * If there is a block event it'll be throw as an exception.
	 * If any exception ({@link AttackBlockedError} and {@link AttackBlockedException}) the last one caught is thrown.
	 *           
	 * @param entries {@link Map} of entries to check
	 * @param request {@link HttpRequest} current request
	 */
	public void checkEntries(final Map<String,List<Match>> entries, HttpRequest request) {
		// Holds the last AttackBlockedError or AttackBlockedException caught. Catching both lets
		// every remaining entry still be reported before one is rethrown.
		Throwable blockException = null;
		
		// build pattern identification
		for (Map.Entry<String, List<Match>> entry : entries.entrySet()) {
			try {
				// Entries with a null list had no rule hit and produce no evidence.
				if (entry.getValue() != null)
					this.reportEvidence(this.buildEntryResult(request, entry).setMatches(entry.getValue()));
			} catch (AttackBlockedError e) {
				blockException = e;
			} catch (AttackBlockedException e) {
				blockException = e;
			}
		}
		
		// Only one throwable is stored, so exactly one of these branches throws, or neither does
		// when reporting raised no block.
		if (blockException instanceof AttackBlockedException) {
			throw (AttackBlockedException) blockException;
		} else if (blockException instanceof AttackBlockedError) {
			throw (AttackBlockedError) blockException;
		}
	}

	/**
	 * Override to change the description of the event.
	 * 
	 * @param request Current HTTP Request
	 * @param entry Entry to check.
	 * @return The description for the event we are going to generate.
	 */
	public DetectionEvidence buildEntryResult(HttpRequest request, Map.Entry<String, List<Match>> entry) {
		// The evidence is built for the IP held in the entry key. checkEntries sets the matches on
		// the returned object.
		return createEvidence(entry.getKey(), request);
	}

	public IpBlockSettings getIpBlockSettings() {
		// A state object that is not an IpBlockSettings fails this cast with ClassCastException.
		// getState and getStatus both go through this method.
		return (IpBlockSettings) super.getState();
	}

	@Override
	protected void onSettingsUpdate() {
		// update window rules
		ruleSignature = updateSignature(windowCheckers, getIpBlockSettings().getWindowRules(), 
				getIpBlockSettings().getWindowRuleNames(), ruleSignature);

		// update blacklist rules
		blacklistSignature = updateSignature(blacklistCheckers, getIpBlockSettings().getBlacklistRules(), 
				Collections.<String>emptyList(), blacklistSignature);
	}

	private String updateSignature(final RuleList container, final List<String> rules, final List<String> names, String signature) {
		// Only the rule strings form the signature, through List.toString, so changing the names
		// alone leaves the built checkers as they are.
		String newSignature = rules.toString();

		// only re-configure if normalized signature has changed
		if (!newSignature.equals(signature)) {
			// Rebuilding clears the list first. Because RuleList copies on write, an iteration
			// already under way keeps seeing the old snapshot.
			container.clear();
			buildRules(rules, names, container);
		}
		return newSignature;
	}

	private void buildRules(final List<String> rules, final List<String> namePerRule, final List<RuleWindowChecker> container) {
		RequestRule rule;

		// Names are paired with rules by index: rule i takes names[i] when the name list is long
		// enough, otherwise it keeps the name parsed from its JSON.
		for (int i = 0; i < rules.size(); i++) {
			rule = parseRule(rules.get(i));
			// Rules that failed to parse come back null and are skipped, as are rules flagged as
			// byte-code patches.
			if (rule == null || rule.getRuleDefinition().isByteCodePatch())
				continue;

			// assign the correct name
			if (namePerRule.size() > i)
				rule.getRuleDefinition().setName(namePerRule.get(i));

			rule.getRuleDefinition().setPatternChecker(this.patternChecker);

			RuleWindowChecker checker = new RuleWindowChecker(rule);
			// Global rules, which have no app name, are appended. App-specific rules are inserted
			// before the first global rule, so [A1, G1] plus a new A2 gives [A1, A2, G1]. App
			// rules are therefore tried first, and each group keeps its own order.
			if (rule.getRuleDefinition().getAppName() == null) {
				container.add(checker);
			} else {
				container.add(this.indexOfFirstGlobalRule(container), checker);
			}
			
		}
	}

	/**
	 * Returns the index of the first rule without an app name, or the list size when there is
	 * none, which makes the insert an append.
	 */
	int indexOfFirstGlobalRule(final List<RuleWindowChecker> values) {
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).getRule().getRuleDefinition().getAppName() == null) {
				return i;
			}
		}
		return values.size();
	}

	private RequestRule parseRule(String rule) {
		RequestRule parsedRule = null;

		try {
			// The JSON is read twice: once bound to Rule for the patterns, and once as a tree for
			// the numeric limits.
			org.velriren.ee.commons.app.model.Rule requestRule = this.objectMapper.readValue(rule, org.velriren.ee.commons.app.model.Rule.class);
			
			parsedRule = new RequestRule(requestRule);

			JsonNode node = this.objectMapper.readTree(rule);

			// max-request-number
			if (node.hasNonNull("maxRequestNumber")) {
				// Each limit comes from the rule when the key is present and non-null, otherwise
				// from the analyzer's IpBlockSettings. asInt converts the node and falls back to 0
				// when it cannot.
				parsedRule.setMaxRequestNumber(node.get("maxRequestNumber").asInt());
			} else {
				parsedRule.setMaxRequestNumber(this.getIpBlockSettings().getMaxRequestNumber());
			}

			// window-duration
			if (node.hasNonNull("windowDurationSeconds")) {
				parsedRule.setWindowDurationSeconds(node.get("windowDurationSeconds").asInt());
			} else {
				parsedRule.setWindowDurationSeconds(this.getIpBlockSettings().getWindowDurationSeconds());
			}

			// max-request-map-size
			if (node.hasNonNull("maxRequestMapSize")) {
				parsedRule.setMaxRequestMapSize(node.get("maxRequestMapSize").asInt());
			} else {
				parsedRule.setMaxRequestMapSize(this.getIpBlockSettings().getMaxRequestMapSize());
			}

			// batch-size-to-remove
			if (node.hasNonNull("batchSizeToRemove")) {
				parsedRule.setBatchSizeToRemove(node.get("batchSizeToRemove").asInt());
			} else {
				parsedRule.setBatchSizeToRemove(this.getIpBlockSettings().getBatchSizeToRemove());
			}
			
		} catch (IOException e) {
			// When binding fails, parsedRule is still null, so buildRules skips this rule.
			log.warn("Incorrect RequestDOSAnalyzer rule: " + rule + " e:" + e.getMessage());
		}
		return parsedRule;
	}

	@Override
	public void command(final String command, final Map<String, String> arguments) {
		// RESET clears the counters of every window rule. The rules themselves and the blacklist
		// stay in place.
		if ("RESET".equals(command)) {
			this.windowCheckers.clearAll();
		}
	}

	public Map<String, Integer> getRequestCounts() {
		// Merged over all window rules. When two rules hold the same IP, the later rule's count
		// overwrites the earlier one.
		return this.windowCheckers.getRequests();
	}

	@Override
	public AnalyzerStatus getStatus() {
		return this.getIpBlockSettings();
	}

	@Override
	public AttackAnalyzer getState() {
		return this.getIpBlockSettings();
	}

	/************************************************************************************
	 *  Utilities 
	 ************************************************************************************/
	class RuleWindowChecker extends WindowTimeBasedEventChecker {
		
		private final RequestRule ruleHolder;
		
		public RuleWindowChecker(RequestRule holder) {
			super(holder);
			this.ruleHolder = holder;
		}
		
		public Match toMatch() {
			// Uses the rule's name, or failing that its toString text listing the set criteria,
			// together with the blocking threshold.
			return new Match(this.ruleHolder.getRuleDefinition().getName() != null ? this.ruleHolder.getRuleDefinition().getName() : this.ruleHolder.toString(), this.ruleHolder.getBlockingThreshold());
		}
		
		public RequestRule getRule() {
			return this.ruleHolder;
		}
	}
	
	/**
	 * Container for {@link RuleWindowChecker}
	 */
	static class RuleList extends CopyOnWriteArrayList<RuleWindowChecker> {
		private static final long SERIAL_VERSION = 1L;

		/**
		 * A single matching blacklist rule is enough.
		 */
		public boolean isBlacklisted(final List<String> values, HttpRequest request, Application application) {
			return !this.matchRules(values, request, application).isEmpty();
		}
		
		public List<RuleWindowChecker> matchRules(final List<String> values, HttpRequest request, Application application) {
			final List<RuleWindowChecker> checkers = new ArrayList<RuleWindowChecker>();
			final List<String> ruleNames = new ArrayList<String>();

			for (RuleWindowChecker checker : this) {
				// Rules bound to another application are skipped before their name is recorded.
				if (checker.getRule().getRuleDefinition().getAppName() != null && !checker.getRule().getRuleDefinition().getAppName().equals(application.getName())) {
					continue;
				}

				// only run the first rule in the group.
				if (ruleNames.contains(checker.getRule().getRuleDefinition().getName())) continue;

				if (checker.getRule().matchesRequest(values, request, application)) {
					checkers.add(checker);
				}

				// The name is recorded whether or not this rule matched, so a later rule with the
				// same name is never evaluated. Rules without a name share the null name, so only
				// the first of them runs.
				ruleNames.add(checker.getRule().getRuleDefinition().getName());
			}
			return checkers;
		}

		public Map<String, Integer> getRequests() {
			Map<String, Integer> result = new HashMap<String, Integer>();
			for (RuleWindowChecker checker : this) {
				result.putAll(checker.getRequests());
			}
			return result;
		}

		public void clearAll() {
			for (RuleWindowChecker checker : this) {
				checker.clear();
			}
		}
	}

	/**
	 * Matches a single request against the patterns of a rule: ip, uri, headers, cookies and query string.
	 * Patterns that are not set in the rule are not checked.
	 */
	static class RequestRule extends IpBlockSettings {
		
		/**
		 * The parsed rule whose patterns this object matches. The numeric limits are set through
		 * the inherited IpBlockSettings setters.
		 */
		private final org.velriren.ee.commons.app.model.Rule rule;
		
		public RequestRule(org.velriren.ee.commons.app.model.Rule rule) {
			super();
			this.rule = rule;
		}
		
		public org.velriren.ee.commons.app.model.Rule getRuleDefinition() {
			return this.rule;
		}
		
		/**
		 * Checks if there is a match between this object and a set of inputs.
		 * 
		 * @param ips
		 *            The IP's of the request
		 * @param request
		 *            An HttpRequest object
		 * @param application
		 *            The current application
		 * @return <var>true</var> if there is a match, <var>false</var> otherwise.
		 */
		public boolean matchesRequest(List<String> ips, HttpRequest request, Application application) {
			// Tri-state result: null while no criterion has been tested, then the outcome of the
			// last one tested. Each later criterion runs only while the result is not false, and
			// only TRUE at the end counts as a match, so a rule with no criteria set never
			// matches.
			Boolean result = null;
			
			// filter app name
			if (this.rule.getAppName() != null && application != null && !this.rule.getAppName().equals(application.getName())) {
				// A rule tied to another application never matches. With a null application, the
				// app filter is ignored.
				return false;
			}
			
			// ip block
			if (StringUtils.hasLength(this.rule.getIp())) {
				// Any one IP matching the pattern is enough. If none matches, the result is false
				// from the last IP tried, and an empty IP list leaves it null.
				for (String ip : ips) {
					result = this.rule.getPatternChecker().checkRule(this.rule.getIp(), ip);
					if (result) break;
				}
			}
			
			// uri block
			if (!Boolean.FALSE.equals(result) && StringUtils.hasLength(this.rule.getUri())) {
				result = this.rule.getPatternChecker().checkRule(this.rule.getUri(), request.getUri());
			}

			// headers block
			if (!Boolean.FALSE.equals(result) && this.rule.getHeaders() != null) {
				result = matchHeaders(this.rule.getHeaders(), request.getHeaders());
			}

			// cookies block
			if (!Boolean.FALSE.equals(result) && this.rule.getCookies() != null) {
				result = matchValues(this.rule.getCookies(), request.getCookies());
				
				// no match and a single cookie in the rule, try check for names instead.
				if (Boolean.FALSE.equals(result) && this.rule.getCookies().size() == 1) {
					// The value check failed and the rule names exactly one cookie, so that key is
					// tried as a pattern against the request's cookie names instead.
					result = this.matchCookieNames(request);
				}
			} 

			// query-string block
			if (!Boolean.FALSE.equals(result) && StringUtils.hasLength(this.rule.getQueryString())) {
				result = this.rule.getPatternChecker().checkRule(this.rule.getQueryString(), request.getQueryString());
			}
			
			return Boolean.TRUE.equals(result);
		}

		private Boolean matchHeaders(Map<String, String> ruleCookies, Map<String, String[]> cookies) {
			// get first header value
			Map<String, String> newCookies = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			
			// Header names go into a case-insensitive map and only each header's first value is
			// kept, so rule header names match regardless of case.
			Iterator<Map.Entry<String, String[]>> entryIterator = cookies.entrySet().iterator();

			Map.Entry<String, String[]> entry;
			while (entryIterator.hasNext()) {
				entry = entryIterator.next();
				newCookies.put(entry.getKey(), entry.getValue()[0]);
			}
			
			return matchValues(ruleCookies, newCookies);
		}
		
		/**
		 * Every rule entry must pass, and an empty rule map passes. An entry passes when the rule
		 * value and the input are both empty or missing, or when the input exists and the
		 * non-empty rule value matches it as a pattern. For example, rule value "" with the header
		 * absent passes, while rule value "x" with the header absent fails.
		 */
		private boolean matchValues(Map<String, String> ruleCookies,
				Map<String, String> cookies) {
			boolean allMatch = true;
			
			boolean inputEmpty;
			boolean ruleEmpty;
			boolean utEmpty;
			boolean ruleContainsValues;
			
			for (Map.Entry<String, String> cookieRule : ruleCookies.entrySet()) {
				String cookieValue = cookies.get(cookieRule.getKey());
				
				inputEmpty = !StringUtils.hasLength(cookieValue);
				ruleEmpty = !StringUtils.hasLength(cookieRule.getValue());
				
				utEmpty = ruleEmpty && inputEmpty;
				ruleContainsValues = cookieValue != null && !ruleEmpty && rule.getPatternChecker().checkRule(cookieRule.getValue(), cookieValue);
				allMatch = utEmpty || ruleContainsValues;
				
				// Stops at the first failing entry, which then decides the result.
				if (!allMatch)
					break;
			}
			
			return allMatch;
		}
		
		private boolean matchCookieNames(HttpRequest request) {
			Map.Entry<String, String> ruleEntry = this.rule.getCookies().entrySet().iterator().next();
			
			// Only a key that begins with '=' followed by ':' is used for name matching. Any other
			// key returns false.
			if (!ruleEntry.getKey().startsWith(Character.toString('=') + Character.toString(':')))
				return false;
			
			for (String cookieName : request.getCookies().keySet()) {
				if (rule.getPatternChecker().checkRule(ruleEntry.getKey(), cookieName)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Hashes only the five match criteria, leaving out app name, rule name and limits, in line
		 * with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((this.rule.getCookies() == null) ? 0 : this.rule.getCookies().hashCode());
			result = prime
					* result
					+ ((this.rule.getHeaders() == null) ? 0 : this.rule.getHeaders().hashCode());
			result = prime
					* result
					+ ((this.rule.getIp() == null) ? 0 : this.rule.getIp().hashCode());
			result = prime
					* result
					+ ((this.rule.getQueryString() == null) ? 0 : this.rule.getQueryString().hashCode());
			result = prime
					* result
					+ ((this.rule.getUri() == null) ? 0 : this.rule.getUri().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			// Two rules are equal when cookies, headers, ip, query string and uri all match, with
			// null equal only to null. Rules that differ only in app name or limits compare equal.
			org.velriren.ee.commons.app.model.Rule other = ((RequestRule) obj).rule;
			if (this.rule.getCookies() == null) {
				if (other.getCookies() != null)
					return false;
			} else if (!this.rule.getCookies().equals(other.getCookies()))
				return false;
			if (this.rule.getHeaders() == null) {
				if (other.getHeaders() != null)
					return false;
			} else if (!this.rule.getHeaders().equals(other.getHeaders()))
				return false;
			if (this.rule.getIp() == null) {
				if (other.getIp() != null)
					return false;
			} else if (!this.rule.getIp().equals(other.getIp()))
				return false;
			if (this.rule.getQueryString() == null) {
				if (other.getQueryString() != null)
					return false;
			} else if (!this.rule.getQueryString().equals(other.getQueryString()))
				return false;
			if (this.rule.getUri() == null) {
				if (other.getUri() != null)
					return false;
			} else if (!this.rule.getUri().equals(other.getUri()))
				return false;
			return true;
		}

		@Override
		public String toString() {
			// Lists only the criteria that are set, adding ", " once something follows the opening
			// brace. A rule with uri and cookies prints "{uri: ..., cookies: {...}}", and one with
			// neither of these nor any other criterion prints "{}".
			StringBuilder builder = new StringBuilder("{");
			if (this.rule.getIp() != null) {
				builder.append("ip: ").append(this.rule.getIp());
			}
			if (this.rule.getUri() != null) {
				builder.append(builder.length() > 1 ? ", " : "").append("uri: ").append(this.rule.getUri());
			}
			if (this.rule.getHeaders() != null) {
				builder.append(builder.length() > 1 ? ", " : "").append("headers: ").append(this.rule.getHeaders());
			}
			if (this.rule.getCookies() != null) {
				builder.append(builder.length() > 1 ? ", " : "").append("cookies: ").append(this.rule.getCookies());
			}
			if (this.rule.getQueryString() != null) {
				builder.append(builder.length() > 1 ? ", " : "").append("queryString: ").append(this.rule.getQueryString());
			}
			return builder.append("}").toString();
		}
		
	}
	
}
