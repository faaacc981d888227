package org.velriren.ee.commons.app.model;

import java.util.Map;

import lib.com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A request rule as the console configures it (request DoS windows and blacklists, CVE patches); its fields are read
 * by Jackson. The ip, uri and query string are RuleChecker patterns; headers and cookies map names to patterns.
 */
public class Rule {

	private String name;

	private String appName;

	private boolean byteCodePatch;

	private String ip;

	private String uri;

	private Map<String, String> headers;

	private Map<String, String> cookies;

	private String queryString;

	/**
	 * Evaluates the patterns; set by the analyzer that uses the rule.
	 */
	@JsonIgnore
	private transient RuleChecker patternChecker;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public String getUri() {
		return uri;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public String getQueryString() {
		return queryString;
	}

	public RuleChecker getPatternChecker() {
		return patternChecker;
	}

	public void setPatternChecker(RuleChecker patternChecker) {
		this.patternChecker = patternChecker;
	}

	public String getAppName() {
		return appName;
	}

	public boolean isByteCodePatch() {
		return byteCodePatch;
	}
}
