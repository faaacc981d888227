package org.velriren.ee.commons.threat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.agent.services.sensitive.ClassifierRecord;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.model.AttackLog;

/**
 * What one application has found since the last report, sorted by kind. Each getter that ends in
 * "ToSend" hands over what it holds and empties it.
 */
public class SecurityThreats {

	final List<AttackLog> attacks = new ArrayList<AttackLog>();

	final Set<SourceCodeVulnerability> vulnerabilities = new LinkedHashSet<SourceCodeVulnerability>();

	final Set<Artifact> artifacts = new LinkedHashSet<Artifact>();

	final List<Dependency> dependencies = new ArrayList<Dependency>();

	final List<ClassifierRecord> classifierRecords = new ArrayList<ClassifierRecord>();

	private final Runnable countingTask;

	public SecurityThreats() {
		this(null);
	}

	/**
	 * @param countingTask run once for every item taken, or null
	 */
	public SecurityThreats(Runnable countingTask) {
		this.countingTask = countingTask;
	}

	/**
	 * Files the item under its kind. Returns false for a kind that is not reported, or for a
	 * vulnerability or artifact already held.
	 */
	public boolean addInfo(SecurityInfo info) {
		boolean added;
		synchronized (this) {
			if (info instanceof AttackLog) {
				added = attacks.add((AttackLog) info);
			} else if (info instanceof SourceCodeVulnerability) {
				added = vulnerabilities.add((SourceCodeVulnerability) info);
			} else if (info instanceof Artifact) {
				added = artifacts.add((Artifact) info);
				if (added && info instanceof Dependency) {
					dependencies.add((Dependency) info);
				}
			} else if (info instanceof ClassifierRecord) {
				added = classifierRecords.add((ClassifierRecord) info);
			} else {
				added = false;
			}
		}
		if (added && countingTask != null) {
			countingTask.run();
		}
		return added;
	}

	public synchronized boolean hasThreats() {
		return !attacks.isEmpty() || !vulnerabilities.isEmpty() || !artifacts.isEmpty() || !classifierRecords.isEmpty();
	}

	public synchronized List<AttackLog> getAttacksToSend() {
		return drain(attacks);
	}

	public synchronized Set<SourceCodeVulnerability> getVulnerabilitiesToSend() {
		return drain(vulnerabilities);
	}

	public synchronized Set<Artifact> getArtifactsToSend() {
		return drain(artifacts);
	}

	public synchronized List<Dependency> getDependenciesToSend() {
		return drain(dependencies);
	}

	public synchronized List<ClassifierRecord> getClassifierRecordsToSend() {
		return drain(classifierRecords);
	}

	private static <T> List<T> drain(List<T> items) {
		List<T> result = new ArrayList<T>(items);
		items.clear();
		return result;
	}

	private static <T> Set<T> drain(Set<T> items) {
		Set<T> result = new LinkedHashSet<T>(items);
		items.clear();
		return result;
	}
}
