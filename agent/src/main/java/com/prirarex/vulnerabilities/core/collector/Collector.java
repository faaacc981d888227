package com.prirarex.vulnerabilities.core.collector;

import com.prirarex.vulnerabilities.core.dependency.dependency.Dependency;

import java.io.File;
import java.util.Set;

import org.velriren.ee.commons.threat.Artifact;

public interface Collector {

	/**
	 * A session holds the state of one analysis run; files go in through analyzeFile before
	 * getArtifacts reads the results.
	 */
	public interface CollectorSession {
		/**
		 * Analyze the file.
		 *
		 * @param file
		 *            the file
		 * @param classLoader
		 *            the class loader
		 * @return the resulted dependency
		 */
		Dependency analyzeFile(File file, ClassLoader classLoader);

		/**
		 * Get the artifacts analyzed.
		 *
		 * @return the artifacts
		 */
		Set<Artifact> getArtifacts();
	}

	/**
	 * Each call returns a new session that shares no state with earlier ones.
	 */
	CollectorSession createSession();

}
