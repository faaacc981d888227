package com.prirarex.vulnerabilities.core.collector;

import com.prirarex.vulnerabilities.core.IdentifierUtils;
import com.prirarex.vulnerabilities.core.dependency.b.b;
import com.prirarex.vulnerabilities.core.dependency.dependency.EvidenceType;
import com.prirarex.vulnerabilities.core.dependency.dependency.a.c;
import com.prirarex.vulnerabilities.core.dependency.dependency.d;
import com.prirarex.vulnerabilities.core.dependency.dependency.e;
import com.prirarex.vulnerabilities.core.dependency.dependency.f;

import java.io.File;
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
import org.velriren.ee.commons.threat.Identifier;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Collects information about libraries used by the application.
 *
 * This collector uses the dependency analysis engine.
 */
public class LibraryCollector implements Collector {

	/** Log instance. */
	Logger logger = VulnerabilityType.DEPENDENCY.getLogger();

	private final String dataDirectory;

	public LibraryCollector(String dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	@Override
	public CollectorSession createSession() {
		// Each session keeps its own engine and class-loader map, but the data directory is pushed
		// into a static of HdivEngine, so all engines built afterwards share the last value set.
		return new CollectorSession() {

			HdivEngine engine;
			// Keyed by the File handed to analyzeFile, so getArtifacts can attach the loader to
			// the matching dependency.
			Map<File, ClassLoader> classLoaders = new HashMap<File, ClassLoader>();

			@Override
			public d analyzeFile(File file, ClassLoader classLoader) {
				List<d> list = getEngine().a(file);
				classLoaders.put(file, classLoader);
				// Only the last dependency returned for the file is reported; null when the engine
				// returns null or an empty list.
				return list != null && !list.isEmpty() ? list.get(list.size() - 1) : null;
			}

			@Override
			public Set<Artifact> getArtifacts() {
				Set<Artifact> artifacts = new HashSet<Artifact>();
				if (!getEngine().getDependencies().isEmpty()) {
					try {
						logger.info("Library collector analyzing dependencies...");
						// The dependency list is read again after h(), not reused from the
						// emptiness check above.
						getEngine().h();
						List<d> dependencies = getEngine().getDependencies();
						logger.info("Library collector dependencies analyzed (" + dependencies.size() + ")");

						logger.debug("****************************************************");
						for (d libDependency : dependencies) {
							Set<c> identifiers = libDependency.j();
							if (!identifiers.isEmpty()) {
								// we will only take the first identifier
								c firstIdentifier = identifiers.iterator().next();

								// parse the id (it might not be resolvable)
								IdentifierUtils.ParsedIdentifier group = IdentifierUtils.parse(firstIdentifier);

								if (!group.isValid()) {
									System.out.println("Ignored:" + firstIdentifier.getClass() + " " + firstIdentifier);
									continue;
								}

								if (!isAllowedGroup(group)) {
									continue;
								}

								logger.debug(libDependency.w());

								Dependency dependency = new Dependency();

								dependency.setGroupId(group.groupId);
								dependency.setArtifactId(group.artifactId);
								dependency.setVersion(group.version);

								// Found only when d() equals the File given to analyzeFile;
								// otherwise the class loader is null.
								ClassLoader classLoader = classLoaders.get(libDependency.d());
								dependency.setClassLoader(classLoader);

								dependency.setFileName(libDependency.b());
								dependency.setDescription(libDependency.p());
								dependency.setLicense(libDependency.q());

								dependency.setMd5sum(libDependency.g());
								dependency.setSha1sum(libDependency.h());

								Set<Identifier> identifiersSet = new HashSet<Identifier>();
								for (c item : identifiers) {
									Identifier id = new Identifier();
									// Confidence is mapped by enum constant name, so both enums
									// must share constant names or valueOf throws
									// IllegalArgumentException.
									id.setConfidence(Confidence.valueOf(item.b().name()));
									id.setNotes(item.c());
									// Every identifier gets the type of the first identifier's
									// group, not its own.
									id.setType(group.type);
									id.setUrl(item.d());
									id.setValue(IdentifierUtils.parse(item).getValue());
									identifiersSet.add(id);
								}
								dependency.setIdentifiers(identifiersSet);

								// Assumes every d the engine returns is also an f.
								dependency.setProductEvidence(createEvidenceCollection(libDependency.A(),
										((f) libDependency).a(EvidenceType.PRODUCT)));
								dependency.setVendorEvidence(createEvidenceCollection(libDependency.B(),
										((f) libDependency).a(EvidenceType.VENDOR)));
								// Version evidence carries no weighting strings.
								dependency.setVersionEvidence(createEvidenceCollection(Collections.<String> emptySet(),
										((f) libDependency).a(EvidenceType.VERSION)));

								artifacts.add(dependency);
							}

						}
						logger.debug("****************************************************");

					} catch (b ex) {
						logger.error("error getting artifacts", ex);
					}
				}
				return artifacts;
			}

			private boolean isAllowedGroup(IdentifierUtils.ParsedIdentifier group) {
				// Substring match, so any groupId containing the samples package is dropped.
				if (group.groupId.contains(LibraryPackages.SPRING_SAMPLES.getPackageName())) {
					return false;
				}
				return true;
			}

			private EvidenceCollection createEvidenceCollection(Set<String> weighting, Set<e> evidenceCollection) {
				EvidenceCollection evidenceCol = new EvidenceCollection();
				evidenceCol.getWeighting().addAll(weighting);

				for (e e : evidenceCollection) {
					Evidence eve = new Evidence();
					eve.setConfidence(Confidence.valueOf(e.d().name()));
					eve.setName(e.a());
					eve.setSource(e.b());
					eve.setValue(e.c());
					evidenceCol.getEvidence().add(eve);
				}

				return evidenceCol;
			}

			private HdivEngine getEngine() {
				if (engine == null) {
					try {
						// Must come before construction: createSettings reads the static directory
						// inside the constructor.
						HdivEngine.setDataDirectory(dataDirectory);
						engine = new HdivEngine(this.getClass().getClassLoader());
					} catch (Exception e) {
						// On failure the field stays null, so the next call tries to build the
						// engine again.
						logger.error("Error creating engine", e);
					}
				}
				return engine;
			}

		};
	}

}
