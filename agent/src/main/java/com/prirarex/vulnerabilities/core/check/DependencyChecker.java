/*
 * Implements a DependencyStore that turns threat-model artifacts into engine dependencies, runs
 * them through a lazily built CveEngine and returns one VulnerableDependency per found
 * vulnerability with a rounded CVSS score. findDependencies optionally requests a full feed
 * update, copies identifiers, evidence and checksums into ArtifactDependency wrappers, analyzes
 * them, filters the results for some artifacts and always ends with cleanupAfterCheck. One
 * Settings object carries the data directory, driver, connection string and update flags between
 * the constructor, the engine and cleanup. When a corrupt database is detected while the engine is
 * built or analysis runs, its data file is deleted unless offline mode is on.
 */
package com.prirarex.vulnerabilities.core.check;

import com.prirarex.vulnerabilities.core.IdentifierParser;
import com.prirarex.vulnerabilities.core.VulnerableArtifactDetector;
import com.prirarex.vulnerabilities.core.dependency.data.nvdcve.CorruptDatabaseException;
import com.prirarex.vulnerabilities.core.dependency.data.update.exception.UpdateException;
import com.prirarex.vulnerabilities.core.dependency.dependency.Confidence;
import com.prirarex.vulnerabilities.core.dependency.dependency.EvidenceType;
import com.prirarex.vulnerabilities.core.dependency.dependency.Vulnerability;
import com.prirarex.vulnerabilities.core.dependency.dependency.VulnerableSoftware;
import com.prirarex.vulnerabilities.core.dependency.dependency.naming.PurlIdentifier;
import com.prirarex.vulnerabilities.core.dependency.exception.ExceptionCollection;
import com.prirarex.vulnerabilities.core.dependency.utils.Settings;
import com.prirarex.vulnerabilities.core.dependency.utils.TempFiles;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lib.org.slf4j.Logger;

import libv.org.apache.commons.io.FileUtils;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.dependencies.ArtifactFormat;
import org.velriren.ee.commons.dependencies.DependencyStore;
import org.velriren.ee.commons.dependencies.SyncMode;
import org.velriren.ee.commons.threat.VulnerableDependency;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.Dependency;
import org.velriren.ee.commons.threat.Evidence;
import org.velriren.ee.commons.threat.EvidenceCollection;
import org.velriren.ee.commons.threat.Identifier;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Checks artifacts for known vulnerabilities using the dependency check engine.
 */
public class DependencyChecker implements DependencyStore {

    /**
     * Set by setFormat; only the JAVA format makes a complete sync delete the update lock file
     * first.
     */
    private ArtifactFormat mode = ArtifactFormat.FILE;

    /**
     * Lowercased once so deleteFile can choose between the Windows and the POSIX delete command.
     */
    private final static String osName = System.getProperty("os.name").toLowerCase();

    /**
     * The Logger.
     */
    private final static Logger logger = VulnerabilityType.DEPENDENCY.getLogger();
    /**
     * Age threshold for truncateOldTempDirs: dctemp directories last modified more than an hour
     * ago are emptied.
     */
    private static final long ONE_HOUR_MILLIS = 1000 * 60 * 60;

    /**
     * The class Settings.
     */
    private final Settings settings = new Settings();

    /**
     * The core scanning engine.
     */
    CveEngine engine;

    /**
     * Constructor to verify dependencies using dependency check library.
     *
     * @param tokenId       not used
     * @param startYear     first year of the vulnerability data
     * @param dataDirectory directory where to locate the nist db file
     */
    public DependencyChecker(int tokenId, int startYear, String dataDirectory) {
        // The constructor only fills settings; getEngine builds the engine on first use.
        settings.setInt("cve.startyear", startYear);
        // Auto-update is on unless offline mode is enabled, and findDependencies requests a full
        // update only while it is on.
        settings.setBoolean("odc.autoupdate", !ConfigProperty.DEPENDENCIES_OFFLINE.isEnabled());

        String console = ConfigProperty.HDIV_CONSOLE_URL.getValue();
        // When certificate validation is disabled, the console URL is set as the trusted SSL host
        // list.
        if (console != null && console.length() > 0 && ConfigProperty.CONSOLE_VALIDATE_CERTIFICATE.isEnabled() == false) {
            settings.setArrayIfNotEmpty("ssl.trusted.hosts", 
            		new String[] {console});
        }

        settings.setStringIfNotEmpty("data.directory", dataDirectory);
    }

    private static ClassLoader platformClassLoader() {
        try {
            return (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
        } catch (Exception e1) {
            return ClassLoader.getSystemClassLoader();
        }
    }

    /**
     * Gets the engine, creating it if necessary.
     *
     * @return dependency-check engine
     */
    private synchronized CveEngine getEngine() {
        // The first call builds and primes the engine; later calls return the cached instance.
        if (this.engine == null) {
        	try {
	        	// If the H2 driver class cannot be loaded, the error is ignored and
	        	// data.driver_name keeps its previous value.
	        	String h2ClassName = LibraryPackages.H2_LIB.getClassName(".Driver");
	        	Class.forName(h2ClassName);
	            settings.setString("data.driver_name", h2ClassName);
        	} catch (Exception e) {}

            try {
                // The first engine immediately analyzes through fixConnectionString, so a corrupt
                // database shows up here as one of the exceptions caught below.
                engine = new CveEngine(this.getClass().getClassLoader(), settings);
                fixConnectionString();
            } catch (CorruptDatabaseException e) {
                cleanDatabase();
            } catch (RuntimeException e) {
                // Database errors are recognized by class name; the data file is removed and the
                // exception still propagates after the finally block.
                if (e.getClass().getName().contains("DbException")) {
                    cleanDatabase();
                }
                throw e;
            } catch (ExceptionCollection e) {
                // Only the corrupt-database members of the collection trigger cleaning; the
                // collection itself is not rethrown.
                for (Throwable ex : e.getExceptions()) {
                    if (ex instanceof CorruptDatabaseException) {
                        cleanDatabase();
                    }
                }
            } finally {
            	// Whatever happened above, the first engine is closed and replaced by a new one
            	// built from the same settings, including any connection string edit made so far.
            	if (engine != null) {
            	    try {
            	        engine.close();
            	    } catch (Exception closeEx) {
            	        logger.error("Can not close database", closeEx);
            	    }
            	}
            	engine = new CveEngine(this.getClass().getClassLoader(), settings);
            }
            
            // Offline mode cannot download data, so the engine is disabled unless an existing
            // database can be opened and holds data.
            if (ConfigProperty.DEPENDENCIES_OFFLINE.isEnabled())
            {
	        	try {
		        	try {
		        		// ensureDatabaseOpen throws when the database is closed or empty, and one
		        		// explicit open is tried before giving up.
		        		engine.ensureDatabaseOpen();
		        	} catch (Exception e) {
		        		logger.info("Dependencies check is offline and database is not opened. Trying to open it.");
		        		engine.openDatabase();
		        		engine.ensureDatabaseOpen();
		        		logger.info("Dependencies check is offline and database is opened.");
		        	}
	        	} catch (Exception e) {
	        		logger.error("Dependencies check is offline but no data exist on:" + settings.getString("data.directory"));
	        		// With the engine disabled, findDependencies skips analysis.
	        		engine.setEnabled(false);
	        	}
            }
        }
        return this.engine;
    }

    private void fixConnectionString() throws ExceptionCollection {
        // Removes the read-only data access parameter so the database is opened in place, as
        // CveEngine.openDatabase expects, then runs the whole analysis.
        if (settings.getString("data.connection_string").contains("ACCESS_MODE_DATA=r")) {
            settings.setString("data.connection_string",
                    settings.getString("data.connection_string").replace("ACCESS_MODE_DATA=r", ""));
        }
        engine.analyzeDependencies();
    }

    private void cleanDatabaseIfCorrupt(final Throwable ex) {
        // Searches the cause chain, so a CorruptDatabaseException wrapped in other exceptions also
        // leads to cleaning.
        Throwable cause = ThrowableUtils.findCause(ex, CorruptDatabaseException.class);
        if (cause != null) {
            cleanDatabase();
        }
    }

    /**
     * Cleans the existing database.
     */
    private void cleanDatabase() {
        // The database is bad or was not loaded properly
    	if (!ConfigProperty.DEPENDENCIES_OFFLINE.isEnabled()) {
    		// Only when online is the file named by data.file_name deleted; in offline mode it is
    		// left in place.
    		logger.warn("Cleaning vulnerabilities database");
    		File file = new File(settings.getString("data.file_name"));
    		file.delete();
    	}
    }

    @Override
    public List<VulnerableDependency> findDependencies(SyncMode syncMode, Collection<Artifact> artifacts) {
        List<VulnerableDependency> vulnerabilities = new ArrayList<VulnerableDependency>();
        try {
        	// A full update is requested only for a COMPLETE sync with auto-update on; getEngine
        	// builds the engine here if needed, and CveEngine.doUpdates clears the flag once an
        	// update succeeds.
        	if (settings.getBoolean("odc.autoupdate") && syncMode == SyncMode.COMPLETE) {
        		if (mode == ArtifactFormat.JAVA) {
        			// For the JAVA format the update lock file in the data directory is deleted
        			// before the update is requested.
        			new File(settings.getDataDirectory(), "odc.update.lock").delete();
        		}
        		
        		getEngine().setFullUpdate(syncMode == SyncMode.COMPLETE);
        	}
        	
            List<Dependency> dependenciesToCheck = new ArrayList<Dependency>();
            // Artifacts that are not already threat-model Dependency objects are wrapped as
            // ArtifactInfo built from their coordinates and class loader.
            for(Artifact artifact : artifacts) {
            	if (artifact instanceof Dependency) {
            		dependenciesToCheck.add((Dependency)artifact);
            	} else {
            		dependenciesToCheck.add(new VulnerableArtifactDetector.ArtifactInfo(
            			artifact.getGroupId(), 
            			artifact.getArtifactId(), 
            			artifact.getVersion(), 
            			artifact.getClassLoader()));
            	}
            }
            
            List<ArtifactDependency> dependencies = new ArrayList<ArtifactDependency>();
            Iterator<Dependency> iterator = dependenciesToCheck.iterator();
            while(iterator.hasNext()) {
            	Dependency dependencyFile = iterator.next();
                try {
                	// The wrapper keeps a reference to the source artifact, which the result loop
                	// reads back after analysis.
                	ArtifactDependency dependency = new ArtifactDependency(dependencyFile);
                	// A missing file name becomes none.txt, and the file path, actual file path
                	// and package path are all built from the name.
                	String fileName = dependencyFile.getFileName() != null ? dependencyFile.getFileName() : "none.txt";
                	dependency.setFileName(fileName);
                	// Example: a null name, or an rt.jar without a SHA-1, still gets the built
                	// path and the source MD5, while its SHA-1 stays null.
                	if ((dependencyFile.getFileName() == null || dependencyFile.getFileName().endsWith("rt.jar")) && dependencyFile.getSha1sum() == null) {
                		dependency.setSha1sum("");
                		dependency.setFilePath("/" + fileName);
                		dependency.setSha1sum(null);
                		dependency.setMd5sum(dependencyFile.getMd5sum());
	                    
                	} else {
	                    dependency.setFilePath("/" + fileName);
	                    dependency.setMd5sum(dependencyFile.getMd5sum());
	                    dependency.setSha1sum(dependencyFile.getSha1sum());
                	}
                	dependency.setActualFilePath("/" + fileName);
                	dependency.setPackagePath("/");
                	dependency.setDescription(dependencyFile.getDescription());
                	dependency.setLicense(dependencyFile.getLicense());

                	// Each identifier value is parsed again into namespace, name and version for a
                	// package URL identifier, whose HIGH confidence is then replaced by the source
                	// confidence mapped by enum name.
                	for(Identifier i: dependencyFile.getIdentifiers()) {
                		IdentifierParser.ParsedIdentifier vs = IdentifierParser.parse(i.getValue());
                		PurlIdentifier dependencyId = new PurlIdentifier(i.getType(), vs.namespace, vs.name, vs.version, Confidence.HIGH);
                		dependencyId.setUrl(i.getUrl());
                		dependencyId.setNotes(i.getNotes());
                		dependencyId.setConfidence(Confidence.valueOf(i.getConfidence().name()));
                		dependency.addSoftwareIdentifier(dependencyId);
                	}
                	
                	// Weightings from the source product and vendor evidence are copied before the
                	// evidence items themselves.
                	for(String s : dependencyFile.getProductEvidence().getWeighting()) {
                		dependency.addProductWeighting(s);
                	}
                	for(String s : dependencyFile.getVendorEvidence().getWeighting()) {
                		dependency.addVendorWeighting(s);
                	}

                	addEvidence(dependency, EvidenceType.PRODUCT,  dependencyFile.getProductEvidence());
                	addEvidence(dependency, EvidenceType.VENDOR,   dependencyFile.getVendorEvidence());
                	addEvidence(dependency, EvidenceType.VERSION,  dependencyFile.getVersionEvidence());
                	
                	dependencies.add(dependency);
                    
                } catch (Exception e) {
                    // A failure on one artifact is logged and that artifact is left out while the
                    // others are still checked.
                    logger.error("Error checking dependency:" + dependencyFile, e);
                }
            }

            // The wrappers go to the engine as plain engine dependencies, and the result loop
            // below reads them back from the engine.
            getEngine().setDependencies(new ArrayList<com.prirarex.vulnerabilities.core.dependency.dependency.Dependency>(dependencies));

            // Analysis runs only when there is something to check and the offline check in
            // getEngine did not disable the engine.
            if (getEngine().getDependencies().length > 0 && getEngine().isEnabled()) {
                try {
        	        fixConnectionString();
                    
                } catch (CorruptDatabaseException e) {
                    cleanDatabase();
                    
                } catch (RuntimeException e) {
                    if (e.getClass().getName().contains("DbException")) {
                        cleanDatabase();
                    }
                    throw e;
                    
                } catch (ExceptionCollection e) {
                    boolean hasWarning = false;
                    for (Throwable ex : e.getExceptions()) {
                        // Each collected exception is logged and may trigger cleaning; the first
                        // one that is not an UpdateException rethrows the whole collection, which
                        // the outer catch wraps, so update failures alone let the check go on.
                        cleanDatabaseIfCorrupt(ex);
                        logger.error("Error analysing dependencies.", ex);
                        if (!(ex instanceof UpdateException)) {
                            hasWarning |= true;
                        }
                        if (hasWarning) {
                            throw e;
                        }
                    }
                }
            }
            
            // The cast relies on every engine dependency that has vulnerabilities being an
            // ArtifactDependency.
            for(com.prirarex.vulnerabilities.core.dependency.dependency.Dependency dependency : getEngine().getDependencies()) {
        	    if (!dependency.getVulnerabilities().isEmpty()) {
        		    Artifact artifact = ((ArtifactDependency)dependency).artifact;
        		    
        		    // Filtering applies to coordinate-based ArtifactInfo artifacts and to
        		    // dependencies whose first product evidence has the source that
        		    // hasHdivEvidence checks.
        		    if (artifact instanceof VulnerableArtifactDetector.ArtifactInfo || hasHdivEvidence(artifact)) {
        		    	filterVulnerabilities(dependency);
        		    }
        		    
                	if (artifact != null) {
                		for (Vulnerability v : dependency.getVulnerabilities()) {
                			// The CVSS v3 base score is preferred, then v2; with neither the score
                			// stays 0.
                			double score = 0d;
                			if (v.getCvssV3() != null) {
                				score = roundScore(v.getCvssV3().getBaseScore());
                			} else if (v.getCvssV2() != null) {
                				score = roundScore(v.getCvssV2().getScore());
                			}
                			
                			// Builds one result per vulnerability, named and described by it and
                			// labeled with the artifact's toString.
                			vulnerabilities.add(new VulnerableDependency(
                					v.getName(), 
                					v.getDescription(),
                					null, 
                					null, 
                					artifact.toString(),
                					score,
                					artifact));
                		}
                	} else {
                		logger.error("No artifact found for dependency:" + dependency);
                	}
            } }
            
            return vulnerabilities;
            
        } catch (Exception e) {
            // Any failure, including a rethrown ExceptionCollection, reaches the caller as a
            // RuntimeException, and cleanup still runs in the finally block.
            throw new RuntimeException("Exception checking artifacts", e);
            
        } finally {
            cleanupAfterCheck();
        }
    }

    private void cleanupAfterCheck() {
        // After each check the temp directory is truncated and removed, old dctemp directories are
        // emptied and TempFiles cleanup runs; errors are logged rather than thrown, and the engine
        // is always closed through getEngine, which builds one if none exists.
        try {
            // empty the files of the temp directory before removing it
            truncateOrDelete(settings.getTempDirectory(), true);

            try {
                // If the library delete fails, the files are removed one by one with OS commands.
                FileUtils.deleteDirectory(settings.getTempDirectory());
            } catch (Exception e) {
                logger.error("Error cleaning temp folders. Try to delete with OS command.", e);
                try {
                    truncateOrDelete(settings.getTempDirectory(), false);
                } catch (Exception e2) {
                    logger.error("Error cleaning temp folders with OS command.", e2);
                }
            }

            truncateOldTempDirs(settings);

            TempFiles.cleanup(settings);
        } catch (Exception e) { 
        	logger.error("Error into onCheckingEnd", e);
        } finally {
            // don't quit if there is a problem closing the database
            try {
                getEngine().close();
            } catch (Exception e) {
                logger.error("Can not close database", e);
            }
        }
    }

    private void truncateOldTempDirs(final Settings settings) {
        try {
            // Scans the configured temp directory, or java.io.tmpdir if none is set, for dctemp
            // directories not modified within the last hour.
            File tmpDir = new File(settings.getString("temp.directory", System.getProperty("java.io.tmpdir")));
            File[] oldtemp = tmpDir.listFiles(new FileFilter() {
                // The cutoff is fixed when the filter is created, one hour before the scan.
                final Date cutoff = new Date(System.currentTimeMillis() - ONE_HOUR_MILLIS);

                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && file.getName().startsWith("dctemp") && FileUtils.isFileOlder(file, cutoff);
                }
            });
            logger.info("Truncating old temp dirs. " + oldtemp.length);
            for (File temp : oldtemp) {
                logger.debug("Truncating old temp dir: " + temp);
                // Old directories are only emptied, not removed.
                truncateOrDelete(temp, true);
            }
        } catch (Exception e) { logger.error("Exception truncating temp files: " + e); }
    }

    /**
     * Recurses through directories and applies the action to files only, so the directories
     * remain; a null listing, as for an unreadable directory, ends that branch.
     */
    private void truncateOrDelete(File file, boolean truncate) {
        if (file == null) {
            logger.warn("cannot " + (truncate? "truncate" : "delete") + " null File");
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File tmpFile : files) {
                truncateOrDelete(tmpFile, truncate);
            }
        } else {
            if (truncate) {
                truncateFile(file);
            } else {
                deleteFile(file);
            }
        }
    }

    private void truncateFile(File file) {
        try {
            logger.info("truncating file " + file.getAbsolutePath());
            // Opening a FileWriter without append and closing it leaves the file at zero length.
            FileWriter fw = new FileWriter(file);
            fw.close();
        } catch (IOException e) {
            logger.error("Unable to truncate file " + file.getName(), e);
        }
    }

    private void deleteFile(File file) {
        String[] cmd;
        // The process is started without waiting for it, so the file may still exist when the call
        // returns.
        if (osName.contains("win")) {
            logger.info("deleting file with Windows command... ");
            cmd = new String[] {"cmd", "/c", "del", "/F", "/Q", file.getAbsolutePath()};
        } else {
            logger.info("deleting file with OS command... ");
            cmd = new String[] {"rm", "-f", file.getAbsolutePath()};
        }

        try { Runtime.getRuntime().exec(cmd); } catch (Exception e) { logger.info("deleting file with OS command... "); }
    }

    /**
     * Copies each evidence item into engine evidence of the given type, mapping confidence by enum
     * name; a name the engine Confidence lacks makes valueOf throw, and the caller's catch then
     * leaves that artifact out.
     */
    private void addEvidence(ArtifactDependency drv, EvidenceType product, EvidenceCollection evidence) {
        for(Evidence e : evidence.getEvidence()) {
        	drv.addEvidence(product, 
        			new com.prirarex.vulnerabilities.core.dependency.dependency.Evidence(
        					e.getSource(),
        					e.getName(),
        					e.getValue(),
        					Confidence.valueOf(e.getConfidence().toString()))
        	);
        }
    }

    /**
     * Returns true only for a Dependency whose first iterated product evidence has the source
     * checked here; other artifacts and empty or missing evidence give false.
     */
    private boolean hasHdivEvidence(Artifact artifact) {
    	if (artifact instanceof Dependency) {
	    	Dependency dependency = (Dependency)artifact;
	    	if (dependency.getProductEvidence() != null) {
	    		Set<Evidence> evidences = dependency.getProductEvidence().getEvidence();
	    		if (!evidences.isEmpty()) {
	    			return evidences.iterator().next().getSource().equals("hdiv");
	    		}
	    	}
    	}
    	
        return false;
    }

    private double roundScore(float floatScore) {
        // Rounds half-up to one decimal with US symbols so parsing back works in any locale; for
        // example 6.25f gives 6.3 and 0.5f formats as .5, which parses to 0.5.
        DecimalFormat twoDForm = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.parseDouble(twoDForm.format(floatScore));
    }

    /**
     * Removes the vulnerabilities whose affected software does not match the
     * version evidence (an optional update part follows a ':').
     */
    private void filterVulnerabilities(com.prirarex.vulnerabilities.core.dependency.dependency.Dependency dependency) {
    	
    	// Nothing is removed without product evidence; the first version evidence supplies the
    	// version, split at the first colon into version and update.
    	if (!dependency.getEvidence(EvidenceType.PRODUCT).isEmpty()) {
    		
            String version = dependency.getEvidence(EvidenceType.VERSION).iterator().next().getValue();
            String fix = null;
            // Example: 2.5.1:beta gives version 2.5.1 and fix beta, while 2.5.1 alone leaves fix
            // null.
            if (version.indexOf(':') != -1) {
            	fix = version.substring(version.indexOf(':') + 1);
            	version = version.substring(0, version.indexOf(':'));
            }
    		
            Set<Vulnerability> sVulns = dependency.getVulnerabilities();
            List<Vulnerability> vulns = new ArrayList<Vulnerability>();
            // A vulnerability is kept when any vulnerable-software entry matches; the others are
            // collected and removed after the loop, so the set is not changed while it is
            // iterated.
            for(Vulnerability v : sVulns) {
            	boolean filtered = false;
            	for(VulnerableSoftware vs : v.getVulnerableSoftware()) {
            		
            		// Matches when the version is equal or a wildcard and the update is a
            		// wildcard, absent on both sides, or equal to fix; a different version still
            		// matches when neither side has an update.
            		if (version.equals(vs.getVersion()) || "*".equals(vs.getVersion())) {
            			if ("*".equals(vs.getUpdate())) {
            				filtered = true;
                			break;
            			}
            			
            			if (vs.getUpdate() == null && fix == null) {
            				filtered = true;
                			break;
            			}
            			if (fix != null && fix.equals(vs.getUpdate())) {
            				filtered = true;
                			break;
            			}
            		} else if (fix == null && vs.getUpdate() == null) {
        				filtered = true;
            			break;
            		}
            	}

            	if (!filtered) {
            		vulns.add(v);
            	}
            }
            
            for(Vulnerability v : vulns) {
            	dependency.removeVulnerability(v);
            }
    	}
    }
    
	@Override
	public void setFormat(ArtifactFormat format) {
		// findDependencies reads this to decide whether a complete sync deletes the update lock
		// file.
		this.mode = format;
	}

	@Override
	public boolean isEnabled() {
		try {
			// Reports whether the H2 data file exists for the current settings, and an IOException
			// counts as disabled.
			return com.prirarex.vulnerabilities.core.dependency.data.nvdcve.DatabaseManager.h2DataFileExists(settings);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void setSource(String source) {
        // Changes the data directory in the shared settings; an engine that getEngine already
        // built is not rebuilt here.
        settings.setString("data.directory", source);
	}
}
