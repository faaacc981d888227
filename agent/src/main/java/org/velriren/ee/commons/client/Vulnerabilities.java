package org.velriren.ee.commons.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.threat.Dependency;

/**
 * What a trace log or the console holds: source code vulnerabilities, vulnerable dependencies, attacks and the
 * dependencies found per application.
 */
public class Vulnerabilities {

	final List<Vulnerability> vulnerabilities = new ArrayList<Vulnerability>();

	final List<org.velriren.ee.commons.client.Dependency> dependencies = new ArrayList<org.velriren.ee.commons.client.Dependency>();

	private final List<Attack> attacks = new ArrayList<Attack>();

	private final Map<String, List<Dependency>> oDependencies = new LinkedHashMap<String, List<Dependency>>();

	public List<Vulnerability> getVulnerabilities() {
		return vulnerabilities;
	}

	public List<org.velriren.ee.commons.client.Dependency> getDependencies() {
		return dependencies;
	}

	public List<Attack> getAttacks() {
		return attacks;
	}

	public Map<String, List<Dependency>> getODependencies() {
		return oDependencies;
	}

	@Override
	public String toString() {
		return "Vulnerabilities [vulnerabilities=" + vulnerabilities + ", dependencies=" + dependencies + ", attacks=" + attacks
				+ ", oDependencies=" + oDependencies + "]";
	}

	public static class Attack {

		private final String appName;
		private final String type;
		private final String url;
		private final String paramName;
		private final String paramValue;
		private final String validationRule;
		private final String actionTaken;
		private final double score;
		private final Long vulnerabilityHash;
		private Date eventDate;

		public Attack(String appName, String type, String url, String paramName, String paramValue, String validationRule,
				String actionTaken, double score, Long vulnerabilityHash) {
			this.appName = appName;
			this.type = type;
			this.url = url;
			this.paramName = paramName;
			this.paramValue = paramValue;
			this.validationRule = validationRule;
			this.actionTaken = actionTaken;
			this.score = score;
			this.vulnerabilityHash = vulnerabilityHash;
		}

		public String getAppName() {
			return appName;
		}

		public String getType() {
			return type;
		}

		public String getUrl() {
			return url;
		}

		public String getParamName() {
			return paramName;
		}

		public String getParamValue() {
			return paramValue;
		}

		public String getValidationRule() {
			return validationRule;
		}

		public String getActionTaken() {
			return actionTaken;
		}

		public double getScore() {
			return score;
		}

		public Long getVulnerabilityHash() {
			return vulnerabilityHash;
		}

		public Date getEventDate() {
			return eventDate;
		}

		public void setEventDate(Date eventDate) {
			this.eventDate = eventDate;
		}

		@Override
		public String toString() {
			return "Attack [app=" + appName + ", type=" + type + ", url=" + url + ", paramName=" + paramName + ", paramValue="
					+ paramValue + ", validationRule=" + validationRule + ", actionTaken=" + actionTaken + ", score=" + score
					+ ", vulnerabilityHash=" + vulnerabilityHash + ", eventDate=" + eventDate + "]";
		}
	}
}
