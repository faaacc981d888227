package org.velriren.ee.commons.app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.commons.threat.SQLQuery;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerableDependency;

/**
 * What the devtool shows of one request: its findings, queries and timing.
 */
public class DevtoolData {

	/** Vulnerabilities found outside a request, by application name. */
	private static final Map<String, List<SourceCodeVulnerability>> codeVulnerabilities = new ConcurrentHashMap<String, List<SourceCodeVulnerability>>();

	/** Vulnerable dependencies of the server, by application name. */
	private static final Map<String, List<VulnerableDependency>> serverDependencies = new ConcurrentHashMap<String, List<VulnerableDependency>>();

	private final UUID id = UUID.randomUUID();

	private DevtoolDataId devtoolDataId;

	private String uri;

	private String method;

	private int statusCode;

	private Date initialRequestDate;

	private Date endRequestDate;

	private boolean ajaxRequest;

	private boolean redirect;

	private final List<SourceCodeVulnerability> vulnerabilities = new ArrayList<SourceCodeVulnerability>();

	private final List<AttackLog> attackLogs = new ArrayList<AttackLog>();

	private final List<SQLQuery> queries = new ArrayList<SQLQuery>();

	private final List<VulnerableDependency> vulnerableDependencies = new ArrayList<VulnerableDependency>();

	private final List<ValidationInfo> validationInfo = new ArrayList<ValidationInfo>();

	public static Map<String, List<SourceCodeVulnerability>> getCodeVulnerabilities() {
		return codeVulnerabilities;
	}

	public static Map<String, List<VulnerableDependency>> getServerDependencies() {
		return serverDependencies;
	}

	public UUID getId() {
		return id;
	}

	public DevtoolDataId getDevtoolDataId() {
		return devtoolDataId;
	}

	public void setDevtoolDataId(DevtoolDataId devtoolDataId) {
		this.devtoolDataId = devtoolDataId;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Date getInitialRequestDate() {
		return initialRequestDate;
	}

	public void setInitialRequestDate(Date initialRequestDate) {
		this.initialRequestDate = initialRequestDate;
	}

	public Date getEndRequestDate() {
		return endRequestDate;
	}

	public void setEndRequestDate(Date endRequestDate) {
		this.endRequestDate = endRequestDate;
	}

	public boolean isAjaxRequest() {
		return ajaxRequest;
	}

	public void setAjaxRequest(boolean ajaxRequest) {
		this.ajaxRequest = ajaxRequest;
	}

	public boolean isRedirect() {
		return redirect;
	}

	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}

	public List<SourceCodeVulnerability> getVulnerabilities() {
		return vulnerabilities;
	}

	/**
	 * The same vulnerability is kept once, as the toolbar adds the application ones again on each read.
	 */
	public synchronized void addVulnerability(SourceCodeVulnerability vulnerability) {
		if (!vulnerabilities.contains(vulnerability)) {
			vulnerabilities.add(vulnerability);
		}
	}

	public List<AttackLog> getAttackLogs() {
		return attackLogs;
	}

	public synchronized void addAttackLog(AttackLog attackLog) {
		attackLogs.add(attackLog);
	}

	public List<SQLQuery> getSQLQueries() {
		return queries;
	}

	public synchronized void addQueries(SQLQuery query) {
		queries.add(query);
	}

	public List<VulnerableDependency> getVulnerableDependencies() {
		return vulnerableDependencies;
	}

	/**
	 * Adds the server dependencies not yet present (VulnerableDependency compares by CVE).
	 */
	public synchronized void addInitialVulnerableDependencies(List<VulnerableDependency> dependencies) {
		for (VulnerableDependency dependency : dependencies) {
			if (!vulnerableDependencies.contains(dependency)) {
				vulnerableDependencies.add(dependency);
			}
		}
	}

	public List<ValidationInfo> getValidationInfo() {
		return validationInfo;
	}
}
