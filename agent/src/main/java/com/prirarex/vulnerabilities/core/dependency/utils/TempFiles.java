package com.prirarex.vulnerabilities.core.dependency.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import libv.org.apache.commons.io.FileUtils;

import com.prirarex.vulnerabilities.core.dependency.utils.Settings;

/**
 * Removes the temporary directories ("dctemp...") that the dependency check engine leaves in the base
 * temp directory (setting temp.directory, else java.io.tmpdir).
 */
public class TempFiles {

    /** Temp files and directories older than this are removed. */
    private static final long MAX_AGE_MILLIS = 1000L * 60 * 60;

    private static final String PREFIX = "dctemp";

    private TempFiles() {
    }

    /**
     * Deletes the files older than an hour inside the old engine temp directories.
     */
    public static void deleteOldFiles(Settings settings) throws IOException {
        for (File dir : oldTempDirectories(settings)) {
            for (File file : FileUtils.listFiles(dir, null, true)) {
                if (FileUtils.isFileOlder(file, System.currentTimeMillis() - MAX_AGE_MILLIS) && !file.delete()) {
                    throw new IOException("Can not delete " + file);
                }
            }
        }
    }

    /**
     * Deletes the engine temp directories older than an hour.
     */
    public static void deleteOldDirectories(Settings settings) throws IOException {
        for (File dir : oldTempDirectories(settings)) {
            FileUtils.deleteDirectory(dir);
        }
    }

    /**
     * Deletes the temp directory of these settings; the next use creates a new one.
     */
    public static void cleanup(Settings settings) {
        settings.cleanup(true);
    }

    private static File[] oldTempDirectories(Settings settings) throws IOException {
        File base = new File(settings.getString("temp.directory", System.getProperty("java.io.tmpdir")));
        final long cutoff = System.currentTimeMillis() - MAX_AGE_MILLIS;
        File[] dirs = base.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.getName().startsWith(PREFIX) && FileUtils.isFileOlder(file, cutoff);
            }
        });
        if (dirs == null) {
            throw new IOException("Can not list " + base);
        }
        return dirs;
    }
}
