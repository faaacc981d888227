/*
 * Turns the files a session scans into Artifact records. Each session builds one HdivEngine
 * lazily, on first use. analyzeFile scans a file and remembers the class loader it came with.
 * getArtifacts then runs the analysis over everything scanned so far. It converts each dependency
 * whose first identifier parses as valid and is allowed into a Dependency carrying all its
 * identifiers and its product, vendor and version evidence. If the engine cannot be created,
 * analyzeFile returns null and getArtifacts returns an empty set.
 */
package com.prirarex.vulnerabilities.core.collector;

import com.prirarex.vulnerabilities.core.IdentifierParser;
import com.prirarex.vulnerabilities.core.dependency.exception.ExceptionCollection;
import com.prirarex.vulnerabilities.core.dependency.dependency.EvidenceType;
import com.prirarex.vulnerabilities.core.dependency.dependency.naming.Identifier;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.Confidence;
import org.velriren.ee.commons.threat.Dependency;
import org.velriren.ee.commons.threat.Evidence;
import org.velriren.ee.commons.threat.EvidenceCollection;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Collects information about libraries used by the application.
 *
 * This collector uses the dependency analysis engine.
 */
public class LibraryCollector implements Collector {

	/** Log instance. */
	Logger logger = VulnerabilityType.DEPENDENCY.getLogger();

	/**
	 * Passed to HdivEngine.setDataDirectory each time a session creates its engine.
	 */
	private final String dataDirectory;

	public LibraryCollector(String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	@Override
	public CollectorSession createSession() {
		return new CollectorSession() {

			// Null until getEngine first succeeds; each session owns its own engine.
			HdivEngine engine;
			// Keyed by the scanned File; scanning the same file twice keeps the later class
			// loader.
			Map<File, ClassLoader> classLoaders = new HashMap<File, ClassLoader>();

			@Override
			public com.prirarex.vulnerabilities.core.dependency.dependency.Dependency analyzeFile(File file, ClassLoader classLoader) {
				if (getEngine() == null) {
					return null;
				}
				List<com.prirarex.vulnerabilities.core.dependency.dependency.Dependency> list = getEngine().scan(file);
				// The class loader is recorded even when the scan finds no dependency.
				classLoaders.put(file, classLoader);
				// Returns the last dependency the scan produced: a scan yielding three
				// dependencies returns the third; a null or empty result gives null.
				return list != null && !list.isEmpty() ? list.get(list.size() - 1) : null;
			}

			@Override
			public Set<Artifact> getArtifacts() {
				Set<Artifact> artifacts = new HashSet<Artifact>();
				// The analysis is skipped when nothing has been scanned, so an empty set is
				// returned.
				if (getEngine() != null && getEngine().getDependencies().length > 0) {
					try {
						logger.info("Library collector analyzing dependencies...");
						// The dependency list is read again after the analysis, not reused from the
						// emptiness check above.
						getEngine().analyzeDependencies();
						List<com.prirarex.vulnerabilities.core.dependency.dependency.Dependency> dependencies = Arrays.asList(getEngine().getDependencies());
						logger.info("Library collector dependencies analyzed (" + dependencies.size() + ")");

						logger.debug("****************************************************");
						for (com.prirarex.vulnerabilities.core.dependency.dependency.Dependency libDependency : dependencies) {
							Set<Identifier> identifiers = libDependency.getSoftwareIdentifiers();
							// Dependencies with no identifiers produce no artifact.
							if (!identifiers.isEmpty()) {
								// we will only take the first identifier
								Identifier firstIdentifier = identifiers.iterator().next();

								// parse the id (it might not be resolvable)
								IdentifierParser.ParsedIdentifier group = IdentifierParser.parse(firstIdentifier);

								// An identifier that does not parse is printed to standard output
								// and its dependency is skipped.
								if (!group.isValid()) {
									System.out.println("Ignored:" + firstIdentifier.getClass() + " " + firstIdentifier);
									continue;
								}

								// Dependencies whose namespace contains the Spring samples package
								// name are excluded.
								if (!isAllowedGroup(group)) {
									continue;
								}

								logger.debug(libDependency.toString());

								Dependency dependency = new Dependency();

								// Group, artifact and version come from the first identifier only,
								// though every identifier is copied below.
								dependency.setGroupId(group.namespace);
								dependency.setArtifactId(group.name);
								dependency.setVersion(group.version);

								// Found only when getActualFile() equals the File given to analyzeFile;
								// otherwise the class loader is null.
								ClassLoader classLoader = classLoaders.get(libDependency.getActualFile());
								dependency.setClassLoader(classLoader);

								dependency.setFileName(libDependency.getFileName());
								dependency.setDescription(libDependency.getDescription());
								dependency.setLicense(libDependency.getLicense());

								dependency.setMd5sum(libDependency.getMd5sum());
								dependency.setSha1sum(libDependency.getSha1sum());

								Set<org.velriren.ee.commons.threat.Identifier> identifiersSet = new HashSet<org.velriren.ee.commons.threat.Identifier>();
								for (Identifier item : identifiers) {
									org.velriren.ee.commons.threat.Identifier id = new org.velriren.ee.commons.threat.Identifier();
									// Mapping by enum name needs a commons Confidence constant
									// with the same name, or valueOf throws
									// IllegalArgumentException.
									id.setConfidence(Confidence.valueOf(item.getConfidence().name()));
									id.setNotes(item.getNotes());
									// Every copied identifier takes the type parsed from the first
									// identifier.
									id.setType(group.type);
									id.setUrl(item.getUrl());
									id.setValue(IdentifierParser.parse(item).getValue());
									identifiersSet.add(id);
								}
								dependency.setIdentifiers(identifiersSet);

																dependency.setProductEvidence(createEvidenceCollection(libDependency.getProductWeightings(),
										libDependency.getEvidence(EvidenceType.PRODUCT)));
								dependency.setVendorEvidence(createEvidenceCollection(libDependency.getVendorWeightings(),
										libDependency.getEvidence(EvidenceType.VENDOR)));
								// Version evidence is given no weightings.
								dependency.setVersionEvidence(createEvidenceCollection(Collections.<String> emptySet(),
										libDependency.getEvidence(EvidenceType.VERSION)));

								artifacts.add(dependency);
							}

						}
						logger.debug("****************************************************");

					} catch (ExceptionCollection ex) {
						// A failed analysis is logged and the set built so far is still returned.
						logger.error("error getting artifacts", ex);
					}
				}
				return artifacts;
			}

			private boolean isAllowedGroup(IdentifierParser.ParsedIdentifier group) {
				if (group.namespace.contains(LibraryPackages.SPRING_SAMPLES.getPackageName())) {
					return false;
				}
				return true;
			}

			private EvidenceCollection createEvidenceCollection(Set<String> weighting, Set<com.prirarex.vulnerabilities.core.dependency.dependency.Evidence> evidenceCollection) {
				EvidenceCollection evidenceCol = new EvidenceCollection();
				// The weightings are copied into the new collection's own set.
				evidenceCol.getWeighting().addAll(weighting);

				for (com.prirarex.vulnerabilities.core.dependency.dependency.Evidence e : evidenceCollection) {
					Evidence eve = new Evidence();
					eve.setConfidence(Confidence.valueOf(e.getConfidence().name()));
					eve.setName(e.getName());
					eve.setSource(e.getSource());
					eve.setValue(e.getValue());
					evidenceCol.getEvidence().add(eve);
				}

				return evidenceCol;
			}

			private HdivEngine getEngine() {
				if (engine == null) {
					try {
						// Set first because the HdivEngine constructor reads the static data
						// directory while building its settings; the value stays in place for any
						// engine created later.
						HdivEngine.setDataDirectory(dataDirectory);
						engine = new HdivEngine(this.getClass().getClassLoader());
					} catch (Exception e) {
						// On failure the engine stays null, so the next call tries to create it
						// again.
						logger.error("Error creating engine", e);
					}
				}
				return engine;
			}

		};
	}

}
