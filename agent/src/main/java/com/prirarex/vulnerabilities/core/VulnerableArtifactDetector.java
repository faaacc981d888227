/*
 * Finds the libraries, JVM and platform an application uses and reports each artifact to a
 * ResultCallback once. A constructor fills the finder list, using either instrumentation or a
 * directory plus default sources. setDryRun(true) starts a daemon thread that runs run(). That
 * loop sleeps for a growing delay and calls scan() whenever applications are active. scan()
 * gathers artifacts from all finders, filters out ones already seen, and passes the new batch to
 * the callback. Batches that could not be delivered are held and sent again on the next scan.
 */
package com.prirarex.vulnerabilities.core;

import com.prirarex.vulnerabilities.core.collector.Collector;
import com.prirarex.vulnerabilities.core.dependency.dependency.Confidence;
import com.prirarex.vulnerabilities.core.dependency.dependency.naming.PurlIdentifier;
import com.prirarex.vulnerabilities.core.dependency.utils.Settings;
import com.prirarex.vulnerabilities.core.dependency.utils.TempFiles;
import com.prirarex.vulnerabilities.core.finder.BrowserFinder;
import com.prirarex.vulnerabilities.core.finder.CollectorFinder;
import com.prirarex.vulnerabilities.core.finder.DirectoryFinder;
import com.prirarex.vulnerabilities.core.finder.InstrumentationFinder;
import com.prirarex.vulnerabilities.core.finder.OptionalInstrumentationFinder;
import com.prirarex.vulnerabilities.core.finder.ServerFinder;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import libv.com.github.packageurl.MalformedPackageURLException;

import org.velriren.ee.commons.WaitUtils;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.dependencies.ArtifactSource;
import org.velriren.ee.commons.dependencies.ProgressListener;
import org.velriren.ee.commons.dependencies.ScanTask;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.Dependency;
import org.velriren.ee.commons.threat.Evidence;
import org.velriren.ee.commons.threat.EvidenceCollection;
import org.velriren.ee.commons.threat.Identifier;

/**
 * Main class detecting vulnerable libraries. It uses finders to locate artifacts used by the
 * application and passes the ones not reported before to a result callback, periodically from a
 * background thread while running.
 *
 */
public class VulnerableArtifactDetector implements ScanTask {
    private static final String vmVersionKey = "java.vm.version";
    /**
     * Read once when the class loads. When it is false, addFinder drops every source, so only the
     * finders the constructors add straight to the list are used.
     */
    public static final boolean additionalDependenciesEnabled = !ConfigProperty.ADDITIONAL_DEPENDENCIES_DISABLED
            .isEnabled();

    /**
     * Every artifact ever put into a result, so each one goes to the handler at most once per
     * detector. This depends on Artifact equality.
     */
    private final Set<Artifact> seenArtifacts = new HashSet<Artifact>();
    /**
     * Holds a batch while handler.onResult runs. If onResult throws, removeAll is skipped, the
     * batch stays here, and the next scan merges it back in.
     */
    private final Set<Artifact> pendingArtifacts = new HashSet<Artifact>();
    /**
     * A copy-on-write list lets finders be added from other threads while the worker iterates over
     * it in scan().
     */
    private final List<ArtifactSource> finders = new CopyOnWriteArrayList<ArtifactSource>();
    private boolean reporting = true;
    /**
     * Volatile because setDryRun writes it on the caller's thread and the worker loop reads it.
     */
    private volatile boolean running = false;

    final ProgressListener logger;
    /**
     * Forwards progress only while reporting is true. Errors are always forwarded, but under a
     * fixed message in place of the one given.
     */
    private final ProgressListener logAdapter = new ProgressListener() {
        @Override
        public void onProgress(String message) {
            if (reporting) {
                logger.onProgress(message);
            }
        }

        @Override
        public void onError(String message, Exception e) {
            logger.onError("Exception ocurred:", e);
        }
    };

    private final ResultCallback handler;
    private Thread worker;
    Collector dataStore;

    /**
     * Common constructor used by the other constructors
     * 
     * @param handler
     * @param logger
     */
    private VulnerableArtifactDetector(ResultCallback handler, ProgressListener logger) {
        this.handler = handler;
        this.logger = logger;
        // Must run before the other constructors add finders, because they pass dataStore to them.
        this.dataStore = DetectorFactory.createDataStore(logger);
    }

    /**
     * Creates a detector using the given instrumentation
     * 
     * @param instrumentation
     * @param handler
     * @param logger
     */
    VulnerableArtifactDetector(Instrumentation instrumentation, ResultCallback handler,
            ProgressListener logger) {
        this(handler, logger);
        this.finders.add(new InstrumentationFinder(instrumentation, dataStore));
        this.finders.add(new CollectorFinder(dataStore));
        // Only added when the optional finder reports that it is available.
        if (OptionalInstrumentationFinder.isAvailable()) {
            this.finders.add(new OptionalInstrumentationFinder(instrumentation, dataStore));
        }
        // These defaults go through addFinder, so unlike the finders above they depend on
        // additionalDependenciesEnabled.
        registerDefaultFinders();
    }

    /**
     * Creates a detector scanning the given directory
     * 
     * @param dir
     * @param handler
     * @param logger
     */
    VulnerableArtifactDetector(File dir, ResultCallback handler, ProgressListener logger) {
        this(handler, logger);
        this.finders.add(new DirectoryFinder(dir, dataStore));
        registerDefaultFinders();
    }

    private void registerDefaultFinders() {
        /**
         * Return only current JVM vendor / version string
         */
        addFinder(new ArtifactSource() {
            @Override
            public Set<Artifact> getArtifacts() {
                Artifact asd = currentJvmArtifact();
                // currentJvmArtifact gives null on IBM JVMs, which becomes an empty set here.
                return asd == null ? Collections.<Artifact> emptySet() : Collections.singleton(asd);
            }
        });

        addFinder(new ServerFinder());

        addFinder(new BrowserFinder());
    }

    /**
     * Adds a finder reporting the current operating system name and version
     * 
     * @return VulnerableArtifactDetector, this instance for chaining
     */
    public VulnerableArtifactDetector addOperatingSystemFinder() {
        return addFinder(new ArtifactSource() {
            @Override
            public Set<Artifact> getArtifacts() {
                // The spaces are replaced before lowercasing; os.name "Windows 10" with os.version
                // "10.0" gives ("os", "windows_10", "10.0").
                return Collections.<Artifact> singleton(new ArtifactInfo("os", System.getProperty(
                        "os.name").replace(' ', '_').toLowerCase(), System
                        .getProperty("os.version")));
            }
        });
    }

    /**
     * Adds ArtifactSource instance
     * 
     * @param finder
     * @return VulnerableArtifactDetector, this instance for chaining
     */
    public VulnerableArtifactDetector addFinder(ArtifactSource finder) {
        if (additionalDependenciesEnabled) {
            this.finders.add(finder);
        }
        return this;
    }

    /**
     * Adds Callable instance as ArtifactSource
     * 
     * @param callable
     * @return VulnerableArtifactDetector, this instance for chaining
     */
    public VulnerableArtifactDetector addCallableFinder(final Callable<List<Object[]>> callable) {
        return addFinder(new ArtifactSource() {
            @Override
            public Set<Artifact> getArtifacts() {
                try {
                    List<Object[]> call = callable.call();
                    Set<Artifact> result = new HashSet<Artifact>();
                    for (Object[] row : call) {
                        // Each row must be {groupId, artifactId, version, ClassLoader}. A short
                        // row or a wrong type throws, and the catch below empties this finder's
                        // output for that scan.
                        result.add(new ArtifactInfo((String) row[0], (String) row[1],
                                (String) row[2], (ClassLoader) row[3]));
                    }
                    return result;
                } catch (Exception e) {
                    logAdapter.onError("Error executing finder", e);
                    return Collections.emptySet();
                }
            }
        });
    }

    /**
     * Creates from instrumentation and starts it
     * 
     * @param instrumentation
     * @param handler
     * @param logger
     * @return VulnerableArtifactDetector, new instance
     */
    public static VulnerableArtifactDetector createFromInstrumentation(
            Instrumentation instrumentation, ResultCallback handler, ProgressListener logger) {
        // Passing true starts the worker thread at once.
        return createFromInstrumentation(instrumentation, handler, logger, true);
    }

    /**
     * Creates from instrumentation, started or not depending on dryRun
     * 
     * @param instrumentation
     * @param handler
     * @param logger
     * @return VulnerableArtifactDetector, new instance
     */
    public static VulnerableArtifactDetector createFromInstrumentation(
            Instrumentation instrumentation, ResultCallback handler, ProgressListener logger,
            boolean dryRun) {
        VulnerableArtifactDetector result = new VulnerableArtifactDetector(instrumentation,
                handler, logger);
        // true sets running and starts the worker; false leaves the detector idle, because running
        // is already false.
        result.setDryRun(dryRun);
        return result;
    }

    /**
     * Creates from directory scrapping, files found via {@link DirectoryFinder}
     * 
     * @param dir
     * @param handler
     * @param logger
     * @return VulnerableArtifactDetector, new instance
     */
    public static VulnerableArtifactDetector createFromFile(File dir, ResultCallback handler,
            ProgressListener logger, boolean dryRun) {
        VulnerableArtifactDetector result = new VulnerableArtifactDetector(dir, handler, logger);
        result.setDryRun(dryRun);
        return result;
    }

    private void startWorker() {
        worker = new Thread(this, "VulnerableArtifactDetectorThread");
        // Daemon, so the scanning thread does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs all registered ArtifactSources once and passes the artifacts not reported before to
     * the result callback
     */
    void scan() {
        Settings settings = new Settings();
        String hdivConsoleUrl = ConfigProperty.HDIV_CONSOLE_URL.getValue();
        // The console URL is added as a trusted SSL host only when it is non-empty and certificate
        // validation is turned off.
        if (hdivConsoleUrl != null && hdivConsoleUrl.length() > 0
                && !ConfigProperty.CONSOLE_VALIDATE_CERTIFICATE.isEnabled()) {
            settings.setArrayIfNotEmpty("ssl.trusted.hosts", new String[] { hdivConsoleUrl });
        }

        try {
            // File and directory cleanup fail separately and are only logged, so neither blocks
            // the other or the scan.
            TempFiles.deleteOldFiles(settings);
        } catch (IOException e2) {
            logAdapter.onError("Can not delete old temp files", e2);
        }
        try {
            TempFiles.deleteOldDirectories(settings);
        } catch (IOException e2) {
            logAdapter.onError("Can not delete old temp dirs", e2);
        }

        Set<Artifact> result = new HashSet<Artifact>();
        for (ArtifactSource finder : finders) {
            for (Artifact item : finder.getArtifacts()) {
                addIfNew(result, item);
            }
        }
        // Artifacts held from a failed delivery are already in seenArtifacts, so the finders will
        // not return them again; this merge is how they are resent.
        result.addAll(pendingArtifacts);
        pendingArtifacts.clear();
        // The handler is called only with a non-empty batch.
        if (!result.isEmpty()) {
            pendingArtifacts.addAll(result);
            handler.onResult(result, logAdapter);
            pendingArtifacts.removeAll(result);
        }

        // Skipped when onResult throws, so progress keeps flowing until the first scan completes
        // normally.
        reporting = false;
    }

    private boolean addIfNew(Set<Artifact> result, Artifact item) {
        // Null items are ignored. An item counts as seen as soon as it enters a result, even
        // before delivery.
        if (item != null && !seenArtifacts.contains(item)) {
            result.add(item);
            seenArtifacts.add(item);
            return true;
        }
        return false;
    }
    
    /*
     * Returns the artifact describing the running JVM, or null on IBM Java
     */
    public static Artifact currentJvmArtifact() {
        if (JvmDetector.isJRockit()) {
            String versionString = System.getProperty(vmVersionKey);
            // For example, a java.vm.version of "R28.1.0-4-139534" gives version "r28.1.0".
            return new ArtifactInfo("oracle", "jrockit", versionString.substring(0,
                    versionString.indexOf('-')).toLowerCase());
        } else if (JvmDetector.isIbmJvm()) {
            return null;
        } else {
            String version = System.getProperty("java.version");
            // Versions with an update suffix are rewritten: "1.8.0_151" becomes "1.8.0" +
            // ":update" + "_151", giving "1.8.0:update_151". Versions without '_', such as
            // "11.0.2", are unchanged.
            if (version.indexOf("_") != -1) {
                String newVersion = version.substring(0, version.indexOf("_"));
                newVersion = newVersion + ":update" + version.substring(version.indexOf('_'));
                version = newVersion;
            }
            return new ArtifactInfo("oracle", "jdk", version);
        }
    }
    @Override
    public void run() {
        // The delay is in milliseconds, as the one-hour cap below shows.
        long delay = ConfigProperty.DEPENDENCIES_DELAY.getIntValue();
        // Host may have a SecurityManager or other policy that would prevent this
        try {
            // Only probes for permission. If it is denied, the thread returns before the loop and
            // no scan ever runs.
            getClass().getProtectionDomain();
        } catch (SecurityException ex) {
            logAdapter.onProgress("**********************************************************");
            logAdapter.onProgress("*                                                        *");
            logAdapter.onProgress("*        VULNERABLE LIBRARY DETECTION DISABLED           *");
            logAdapter.onProgress("*       Class.getProtectionDomain() not allowed          *");
            logAdapter.onProgress("*                                                        *");
            logAdapter.onProgress("**********************************************************");
            logAdapter
                    .onError("Vulnerable library detection disabled by:", ex);
            return;
        }

        // setDryRun(false) clears running and interrupts the worker. The flag is checked at the
        // top of each pass.
        while (running) {
            try {
                WaitUtils.sleepQuietly(delay);
                boolean haveActiveApplications = !Applications.getApplications().isEmpty();
                if (haveActiveApplications) {
                    // double the delay between scans until it reaches 1 hour
                    if (delay < 1000 * 60 * 60) { // 3600 seconds (1 hour) in millis
                        delay = delay * 2;
                    }
                    scan();
                }
            } catch (Exception e) {
                logAdapter.onError("Error checking libraries", e);
            }
        }
    }

    @Override
    public void setDryRun(boolean pause) {
        // No change when the state already matches, so a second true does not start a second
        // thread.
        if (this.running == pause) {
            // do nothing
        } else if (pause) {
            this.running = pause;
            startWorker();
        } else { // pause=false && current=true
            this.running = pause;
            // worker is set whenever running is true, because running only becomes true together
            // with startWorker.
            worker.interrupt();
        }
    }

    @Override
    public ScanTask withQuery(Callable query) {
        // The raw Callable is treated as returning rows in the layout addCallableFinder expects.
        return addCallableFinder(query);
    }

    @Override
    public ScanTask withSource(ArtifactSource source) {
        return addFinder(source);
    }

    /**
     * Artifact built from group id, artifact id and version
     * 
     * 
     */
    public static class ArtifactInfo extends Dependency {
        /**
         * Every ArtifactInfo gets this file name, whatever its source.
         */
        public static final String rtJarName = "rt.jar";

        public ArtifactInfo(String groupId, String artifactId, String version) {
            this(groupId, artifactId, version, null);
        }

        public ArtifactInfo(String groupId, String artifactId, String version, ClassLoader loader) {
            setGroupId(groupId);
            setArtifactId(artifactId);
            // A stored version swaps colons for underscores: "1.8.0:update_151" becomes
            // "1.8.0_151" and "1.2:3" becomes "1.2_3". The identifier and the evidence below still
            // use the raw version.
            if (version.indexOf(':') != -1) {
                setVersion(version.replace(":update_", "_").replace(":", "_"));
            } else {
                setVersion(version);
            }
            setClassLoader(loader);

            try {
                // The result is not kept. If the values make a malformed package URL, it throws
                // and the maven identifier below is never set.
                new PurlIdentifier("maven", groupId, artifactId, version,
                        Confidence.HIGH);
                // The coordinate is "group:artifact:version", for example
                // "oracle:jdk:1.8.0:update_151".
                Identifier maven = new Identifier("maven", groupId + ":" + artifactId + ":"
                        + version, null);
                maven.setConfidence(org.velriren.ee.commons.threat.Confidence.HIGHEST);
                Set<Identifier> ids = new HashSet<Identifier>(Arrays.asList(maven));
                setIdentifiers(ids);
            } catch (MalformedPackageURLException e) {
                e.printStackTrace();
            }
            EvidenceCollection pomEvidence = new EvidenceCollection();
            pomEvidence.getEvidence().add(
                    new Evidence("pom", artifactId, artifactId,
                            org.velriren.ee.commons.threat.Confidence.HIGHEST));
            // Product evidence comes from artifactId, vendor evidence from groupId, and version
            // evidence from the raw version under source "version".
            setProductEvidence(createEvidence(artifactId));
            setVendorEvidence(createEvidence(groupId));
            setVersionEvidence(createEvidence("version", version));
            setFileName(rtJarName);
        }

        private EvidenceCollection createEvidence(String name) {
            return createEvidence(name, name);
        }

        /**
         * Wraps a single evidence entry with fixed source type "hdiv" and the highest confidence
         * in its own collection.
         */
        private EvidenceCollection createEvidence(String source, String name) {
            EvidenceCollection result = new EvidenceCollection();
            result.getEvidence()
                    .add(new Evidence("hdiv", source, name,
                            org.velriren.ee.commons.threat.Confidence.HIGHEST));
            return result;
        }
    }
}
