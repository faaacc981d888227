package com.prirarex.vulnerabilities.core.finder;

import com.prirarex.vulnerabilities.core.collector.Collector;

import java.io.File;
import java.util.Set;

import org.velriren.ee.commons.dependencies.ArtifactSource;
import org.velriren.ee.commons.threat.Artifact;

/**
 * Finds the artifacts of the .jar and .js files under a directory.
 */
public class DirectoryFinder implements ArtifactSource {

    private final File directory;

    private final Collector collector;

    public DirectoryFinder(File directory, Collector collector) {
        this.directory = directory;
        this.collector = collector;
    }

    @Override
    public Set<Artifact> getArtifacts() {
        Collector.CollectorSession session = collector.createSession();
        analyze(directory, session);
        return session.getArtifacts();
    }

    private void analyze(File file, Collector.CollectorSession session) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    analyze(child, session);
                }
            }
        } else {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".jar") || name.endsWith(".js")) {
                session.analyzeFile(file, null);
            }
        }
    }
}
