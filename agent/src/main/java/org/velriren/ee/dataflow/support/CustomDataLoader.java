/*
 * Loads custom data entries from custom.cfg in the config directory into a static map keyed by
 * slash-separated path. Each non-empty line is split on '#'; field 0 becomes the path with dots
 * turned into slashes, field 1 the name, and field 3 the SecureMark. The map is filled lazily by
 * getEntries, or again by setConfigFile. Problems on a single line are logged and only that line
 * is skipped; a failure reading the file is logged and ends loading.
 */
package org.velriren.ee.dataflow.support;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.config.ConfigProperty;

public class CustomDataLoader {

    static File configFile = ConfigProperty.fileOnConfigDir("custom.cfg");
    static Map<String, List<CustomEntry>> entries;
    private static final Logger log = LoggerFactory.getLogger(CustomDataLoader.class);

    public static void setConfigFile(File configFile) {
        CustomDataLoader.configFile = configFile;
        load();
    }

    public static Map<String, List<CustomEntry>> getEntries() {
        // The map is created before load runs, because load puts entries into it.
        if (CustomDataLoader.entries == null) {
            CustomDataLoader.entries = new HashMap<>();
            load();
        }

        // Callers get null rather than an empty map when there are no entries, including when the
        // file does not exist.
        return CustomDataLoader.entries.isEmpty() ? null : CustomDataLoader.entries;
    }

    /**
     * Adds to the current map without clearing it, so another load through setConfigFile appends
     * entries for paths that are already present.
     */
    private static void load() {
        if (CustomDataLoader.configFile.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(CustomDataLoader.configFile);
                for (String line : IOUtils.readLines(reader)) {
                    if (line.length() > 0) {
                        try {
                        // A line with fewer than four '#'-separated fields, or an unknown mark
                        // name, throws here and is logged and skipped by the inner catch; field 2
                        // is not read.
                        String[] data = line.split("#");
                        CustomEntry entry = new CustomEntry();
                        entry.path = data[0].replace('.', '/');
                        entry.name = data[1];
                        entry.mark = SecureMark.valueOf(data[3]);
                        // Entries that share a path are grouped in one list, kept in file order.
                        List<CustomEntry> entries = CustomDataLoader.entries.get(entry.path);
                        if (entries == null) {
                            entries = new ArrayList<>();
                            CustomDataLoader.entries.put(entry.path, entries);
                        }

                        entries.add(entry);
                        } catch (Exception e) {
                            CustomDataLoader.log.error("Skipping custom data line: " + line, e);
                        }
                    }
                }
            } catch (Exception e) {
                CustomDataLoader.log.error("Error filling custom data", e);
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
    }

    public static class CustomEntry {

        String path;
        String name;
        String label;
        SecureMark mark;

        public String getPath() {
            return this.path;
        }

        public String getName() {
            return this.name;
        }

        public SecureMark getMark() {
            return this.mark;
        }
    }
}
