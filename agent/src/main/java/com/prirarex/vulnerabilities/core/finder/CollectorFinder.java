package com.prirarex.vulnerabilities.core.finder;

import com.prirarex.vulnerabilities.core.collector.Collector;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.velriren.ee.commons.dependencies.ArtifactSource;
import org.velriren.ee.commons.threat.Artifact;

/**
 * Finds the artifacts of the jars on the JVM class path (java.class.path), each jar analyzed once.
 */
public class CollectorFinder implements ArtifactSource {

    private final Collector collector;

    private final Set<File> analyzed = new HashSet<File>();

    public CollectorFinder(Collector collector) {
        this.collector = collector;
    }

    @Override
    public Set<Artifact> getArtifacts() {
        Collector.CollectorSession session = collector.createSession();
        String classPath = System.getProperty("java.class.path", "");
        for (String entry : classPath.split(File.pathSeparator)) {
            File file = new File(entry);
            if (entry.toLowerCase().endsWith(".jar") && file.isFile() && analyzed.add(file)) {
                session.analyzeFile(file, ClassLoader.getSystemClassLoader());
            }
        }
        return session.getArtifacts();
    }
}
