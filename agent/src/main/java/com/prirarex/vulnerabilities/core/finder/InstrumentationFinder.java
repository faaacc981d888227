package com.prirarex.vulnerabilities.core.finder;

import com.prirarex.vulnerabilities.core.collector.Collector;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.dependencies.ArtifactSource;
import org.velriren.ee.commons.threat.Artifact;

/**
 * Finds the artifacts of the jars that the loaded classes come from (their code source), each jar
 * analyzed once, with the class loader of its first class.
 */
public class InstrumentationFinder implements ArtifactSource {

    private final Instrumentation instrumentation;

    private final Collector collector;

    private final Set<File> analyzed = new HashSet<File>();

    public InstrumentationFinder(Instrumentation instrumentation, Collector collector) {
        this.instrumentation = instrumentation;
        this.collector = collector;
    }

    @Override
    public Set<Artifact> getArtifacts() {
        Map<File, ClassLoader> jars = new LinkedHashMap<File, ClassLoader>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            File jar = jarOf(clazz);
            if (jar != null && !analyzed.contains(jar) && !jars.containsKey(jar)) {
                jars.put(jar, clazz.getClassLoader());
            }
        }
        Collector.CollectorSession session = collector.createSession();
        for (Map.Entry<File, ClassLoader> jar : jars.entrySet()) {
            analyzed.add(jar.getKey());
            session.analyzeFile(jar.getKey(), jar.getValue());
        }
        return session.getArtifacts();
    }

    private static File jarOf(Class<?> clazz) {
        try {
            ProtectionDomain domain = clazz.getProtectionDomain();
            CodeSource source = domain == null ? null : domain.getCodeSource();
            URL location = source == null ? null : source.getLocation();
            if (location == null || !"file".equals(location.getProtocol())) {
                return null;
            }
            File file = new File(location.toURI());
            return file.isFile() && file.getName().toLowerCase().endsWith(".jar") ? file : null;
        } catch (Exception e) {
            return null;
        }
    }
}
