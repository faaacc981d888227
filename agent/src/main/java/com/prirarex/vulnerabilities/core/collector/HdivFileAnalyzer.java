package com.prirarex.vulnerabilities.core.collector;

import com.prirarex.vulnerabilities.core.IdentifierParser;
import com.prirarex.vulnerabilities.core.dependency.Engine;
import com.prirarex.vulnerabilities.core.dependency.analyzer.AnalysisPhase;
import com.prirarex.vulnerabilities.core.dependency.analyzer.FileTypeAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.utils.Settings;
import com.prirarex.vulnerabilities.core.dependency.dependency.Confidence;
import com.prirarex.vulnerabilities.core.dependency.dependency.EvidenceType;
import com.prirarex.vulnerabilities.core.dependency.dependency.Dependency;
import com.prirarex.vulnerabilities.core.dependency.dependency.Evidence;

import java.io.File;
import java.util.Set;
import java.util.jar.Attributes;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.threat.VulnerabilityType;

public class HdivFileAnalyzer implements FileTypeAnalyzer {

	private static final Logger logger = VulnerabilityType.DEPENDENCY.getLogger();

	@Override
	public void analyze(Dependency dependency, Engine engine) {
		// Name-based guesses run only when no identifier was found; jopenssl files that already
		// have identifiers are stripped instead.
		if (dependency.getSoftwareIdentifiers().isEmpty()) {
			// get some identifiers because the artifact collector was not able to add the dependency
			addMavenIdentifier(dependency, "spring-core", " org.springframework".substring(1), "spring-core");
			addMavenIdentifier(dependency, "spring-security-core", " org.springframework.security".substring(1),
					"spring-security-core");
			addMavenIdentifier(dependency, "struts-1", "struts", "struts");
			addMavenIdentifier(dependency, "commons-fileupload", "commons-fileupload", "commons-fileupload");
			addMavenIdentifier(dependency, "commons-beanutils", "commons-beanutils", "commons-beanutils");
			addMavenIdentifier(dependency, "commons-collections", "commons-collections", "commons-collections");
			addMavenIdentifier(dependency, "zookeeper", "org.apache.zookeeper", "zookeeper");
			// A file name can match several checks, and each match adds its own identifiers.
			analyzeBouncyCastle(dependency);
			analyzePoi(dependency);
		} else if (dependency.getFileName().contains("jopenssl")) {
			stripEvidence(dependency, engine);
		}
	}

	private void stripEvidence(Dependency dependency, Engine engine) {
		// The dependency API cannot remove identifiers: the dependency leaves the engine instead, so it is
		// reported as no artifact, like a dependency without identifiers.
		engine.removeDependency(dependency);
		for (EvidenceType eType : EvidenceType.values()) {
			for (Evidence evidence : dependency.getEvidence(eType)) {
				 dependency.removeEvidence(eType, evidence);
			}
		}
	}

	/**
	 * Adds a Maven identifier for each manifest implementation version evidence when the file name contains the
	 * identifying string.
	 *
	 * @param dependency the dependency being analyzed
	 * @param evidenceString the string to search for
	 * @param pkg the package name of the dependency
	 * @param name the name of the dependency
	 */
	private void addMavenIdentifier(Dependency dependency, String evidenceString, String pkg, String name) {
		// The file name is lowercased, so evidenceString must be lowercase to ever match.
		if (dependency.getFileName().toLowerCase().contains(evidenceString)) {
			Set<Evidence> evidences = dependency.getEvidence(EvidenceType.VERSION);
			for (Evidence evidence : evidences) {
				if ("Manifest".equals(evidence.getSource())
						&& Attributes.Name.IMPLEMENTATION_VERSION.toString().equals(evidence.getName())) {
					// One identifier per matching Implementation-Version entry, so several
					// manifest versions give several identifiers.
					IdentifierParser.addIdentifier(dependency, "maven", pkg, name, evidence.getValue(), Confidence.HIGH);
				}
			}
		}
	}

	/**
	 * Adds a Maven identifier for Bouncy Castle provider jars, taking the artifact name from the file name.
	 *
	 * @param dependency the dependency being analyzed
	 */
	private void analyzeBouncyCastle(Dependency dependency) {
		String prefix = "bcprov-jdk";
		if (dependency.getFileName().toLowerCase().contains(prefix)) {
			String name = "bcprov-jdk14";
			try {
				String fName = dependency.getFileName().toLowerCase();
				int pos = fName.indexOf(prefix);
				// Takes the prefix plus the next two characters: "bcprov-jdk15on-1.60.jar" gives
				// substring(0, 12) = "bcprov-jdk15".
				name = fName.substring(pos, pos + prefix.length() + 2);
			} catch (Exception e) {
				// swallow - the default name is kept
			}
			addMavenIdentifier(dependency, "bcprov-jdk", "org.bouncycastle", name);
		}
	}

	private void analyzePoi(Dependency dependency) {
		if (dependency.getFileName().toLowerCase().contains("poi-")) {
			Set<Evidence> versionEvidence = dependency.getEvidence(EvidenceType.VERSION);
			for (Evidence evidence : versionEvidence) {
				if ("Manifest".equals(evidence.getSource())
						&& Attributes.Name.IMPLEMENTATION_TITLE.toString().equals(evidence.getName())) {
					String value = evidence.getValue();
					// Case-sensitive and needs the leading space before POI.
					if (value.contains(" POI")) {
						String name = "poi";
						addMavenIdentifier(dependency, "poi-", "org.apache.poi", name);
						// Returning after the first matching title keeps the identifiers from
						// being added once per title entry.
						return;
					}
				}
			}
		}
	}

	@Override
	public void close() {
	}

	@Override
	public AnalysisPhase getAnalysisPhase() {
		// Must match the phase HdivEngine.registerAnalyzers registers this analyzer under.
		return AnalysisPhase.INFORMATION_COLLECTION;
	}

	@Override
	public String getName() {
		return "HdivAnalyzer";
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void initialize(Settings engine) {
	}

	@Override
	public void prepare(Engine engine) {
	}

	@Override
	public boolean accept(File file) {
		String fileName = file.getName().toLowerCase();
		// Case-insensitive: only .js and .jar files reach analyze.
		return fileName.endsWith(".js") || fileName.endsWith(".jar");
	}

	@Override
	public boolean supportsParallelProcessing() {
		return false;
	}

}
