package org.velriren.ee.commons.client;

/**
 * A library with a known vulnerability, as the trace log or the console reports it.
 */
public class Dependency {

	private final String appName;
	private final String cveNumber;
	private final String dependency;
	private final String description;
	private final double score;
	private final long hash;

	public Dependency(String appName, String cveNumber, String dependency, String description, double score, long hash) {
		this.appName = appName;
		this.cveNumber = cveNumber;
		this.dependency = dependency;
		this.description = description;
		this.score = score;
		this.hash = hash;
	}

	public String getAppName() {
		return appName;
	}

	public String getCveNumber() {
		return cveNumber;
	}

	public String getDependency() {
		return dependency;
	}

	public String getDescription() {
		return description;
	}

	public double getScore() {
		return score;
	}

	public long getHash() {
		return hash;
	}

	@Override
	public String toString() {
		return "Dependency [app=" + appName + ", cveNumber=" + cveNumber + ", dependency=" + dependency + ", description="
				+ description + ", score=" + score + ", hash=" + hash + "]";
	}
}
