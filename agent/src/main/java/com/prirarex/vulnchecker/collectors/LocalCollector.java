/*
 * Loads vulnerabilities from an agent log on local disk. findAll treats the configured path as the
 * log itself or, if it is a directory, searches it depth-first for a plain or gzipped log. A
 * gzipped log is first expanded into a temp file. The log is parsed by HdivLogReader and passed
 * through filter. Afterwards, vulnerabilities that share type and hash are pruned so only the
 * first of each remains. When deletion is configured, both the gzip and the parsed file are
 * removed after use. A null path or a log that is not found yields an empty Vulnerabilities.
 */
package com.prirarex.vulnchecker.collectors;

import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.app.HdivLogReader;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;

/**
 * Load vulnerabilities from file in local disk.
 */
public class LocalCollector extends HdivCollector {

    /**
     * Local log file, possibly gzipped, or folder to search it in
     */
    final File resourceFolder;

    /**
     * @param config Threshold configuration
     * @param resourceFolder local log file or folder containing it
     */
    public LocalCollector(VulnerabilityCheckConfiguration config, File resourceFolder) {
        super(config);
        this.resourceFolder = resourceFolder;
    }

    /**
     * When the search finds nothing, falls back to the plain log name directly under the
     * workspace; that file did not exist during the search, so the caller's exists check normally
     * rejects it, and the workspace listing is logged for diagnosis.
     */
    private File findRecursively(File workspace, PrintStream out) {
        File localAgentFile = findRecursively(workspace);
        if (localAgentFile == null) {
            localAgentFile = new File(workspace, "hdivAgentLog.hlg");
        }
        if (!localAgentFile.exists()) {
            log.info("No local file found " + localAgentFile.getAbsolutePath()
                + ". Was the execution correct??");
            log.info("Dump workspace root contents");
            // listFiles returns null when the path is not a readable directory, hence the check.
            File[] values = workspace.listFiles();
            if (values != null) {
                for (File file : values) {
                    log.info(file.getName() + " " + file.length());
                }
            }
            log.info("End dump");
        }
        return localAgentFile;
    }

    /**
     * Checks root for the plain log before the gzipped one, then recurses into subdirectories in
     * listFiles order, which File leaves unspecified, returning the first match; with
     * root/a/hdivAgentLog.hlg.gz and root/b/hdivAgentLog.hlg, either may be returned.
     */
    private File findRecursively(File root) {
        if (new File(root, "hdivAgentLog.hlg").exists()) {
            return new File(root, "hdivAgentLog.hlg");
        }
        if (new File(root, "hdivAgentLog.hlg.gz").exists()) {
            return new File(root, "hdivAgentLog.hlg.gz");
        }

        File[] dirs = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (dirs != null) {
            for (File dir : dirs) {
                File found = findRecursively(dir);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public Vulnerabilities findAll(PrintStream out) {
        log.info("Processing local file...");
        log.info("Date from parameter " + config.getBuildInit());
        log.info("Date to parameter " + config.getBuildEnd());
        log.info("App version parameter " + config.getApplicationVersion());
        log.info("App name parameter " + Arrays.toString(config.getApplicationNames()));

        // A null path skips all work and falls through to an empty result.
        if (resourceFolder != null) {
            File localAgentFile = resourceFolder;

            if (resourceFolder.isDirectory()) {
                //If workspace try to find local log
                localAgentFile = findRecursively(resourceFolder, out);
            }

            if (localAgentFile.exists()) {
                log.info("Local file found " + localAgentFile.getAbsolutePath() + ".");

                // The suffix check is case-insensitive, so a name ending in .GZ is also expanded.
                if (localAgentFile.getName().toLowerCase().endsWith(".gz")) {
                    File descompressed = decompressGzipFile(localAgentFile);
                    //Delete original gzipped local file
                    if (config.isDeleteFiles()) {
                        // The original gzip is removed only after its contents were copied to the
                        // temp file.
                        localAgentFile.delete();
                    }
                    localAgentFile = descompressed;
                }

                Vulnerabilities v = parse(localAgentFile, out);

                //Delete parsed local log file
                if (config.isDeleteFiles()) {
                    // When the log was gzipped, this deletes the temp copy, not the original.
                    localAgentFile.delete();
                }

                // The key is type followed by hash; the first occurrence stays and later ones are
                // removed through the iterator, which allows removal during iteration. Example:
                // entries (X,1), (X,1), (X,2) leave (X,1) and (X,2).
                Set<String> previousHashes = new HashSet<String>();
                for (Iterator<Vulnerability> iterator = v.getVulnerabilities().iterator(); iterator.hasNext(); ) {
                    Vulnerability vulnerability = iterator.next();
                    String key = vulnerability.getType() + vulnerability.getHash();
                    if (previousHashes.contains(key)) {
                        iterator.remove();
                    } else {
                        previousHashes.add(key);
                    }
                }
                return v;
            }
        }
        return new Vulnerabilities();
    }

    /**
     * The logged counts are taken before filtering and deduplication; an IOException is printed to
     * out and ERROR is returned instead of throwing.
     */
    private Vulnerabilities parse(File file, PrintStream out) {
        HdivLogReader reader = new HdivLogReader();
        try {
            Vulnerabilities v = reader.parse(file);
            log.info("Vulnerabilities without filter by date and removing duplicates: " + v.getVulnerabilities().size());
            log.info("Dependencies without filter by date and removing duplicates: " + v.getDependencies().size());

            filter(v);

            return v;
        } catch (IOException e) {
            e.printStackTrace(out);
            return ERROR;
        }
    }


    /**
     * Copies in 1024-byte chunks into a new file in the default temp directory and returns it; on
     * IOException the trace is printed and null is returned.
     */
    private static File decompressGzipFile(File gzipFile) {
        FileInputStream fis = null;
        GZIPInputStream gis = null;
        FileOutputStream fos = null;
        try {
            File newFile = File.createTempFile("hdiv", "vulnerabilities");
            fis = new FileInputStream(gzipFile);
            gis = new GZIPInputStream(fis);
            fos = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            return newFile;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the streams are released whether copying succeeded or failed.
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(gis);
            IOUtils.closeQuietly(fos);
        }
        return null;
    }

}
