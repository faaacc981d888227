package org.velriren.ee.agent.core.analyzers.dataflow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.threat.Dependency;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Sends the libraries of an application to the console, which answers which of them are
 * vulnerable. The libraries are the jars of the application class loader, named by the Maven
 * coordinates they carry (META-INF/maven/.../pom.properties) or else by their file name.
 */
public class DependencyAnalyzer extends VulnerabilityAnalyzer implements ApplicationAnalyzer {

    /**
     * "commons-collections-3.2.1.jar" gives artifact "commons-collections" and version "3.2.1".
     */
    private static final Pattern FILE_NAME = Pattern.compile("(.+?)-(\\d[^-]*(?:-[A-Za-z0-9.]+)?)\\.jar");

    public DependencyAnalyzer() {
        super(VulnerabilityType.DEPENDENCY);
    }

    @Override
    public void onApplicationEvent(EventType type, Application application) {
        if (type == EventType.FOUND && getState().isAppEnabled(application)
                && application.getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) application.getClassLoader()).getURLs()) {
                if ("file".equals(url.getProtocol()) && url.getPath().endsWith(".jar")) {
                    try {
                        Dependency dependency = readDependency(new File(url.toURI()));
                        dependency.setClassLoader(application.getClassLoader());
                        application.getInfoPipeline().addInfo(dependency);
                    } catch (Exception e) {
                        log.debug("Cannot read library " + url, e);
                    }
                }
            }
        }
    }

    static Dependency readDependency(File jar) throws IOException {
        Dependency dependency = new Dependency();
        dependency.setFileName(jar.getName());
        ZipFile zip = new ZipFile(jar);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().startsWith("META-INF/maven/") && entry.getName().endsWith("/pom.properties")) {
                    Properties props = new Properties();
                    InputStream in = zip.getInputStream(entry);
                    try {
                        props.load(in);
                    } finally {
                        in.close();
                    }
                    dependency.setGroupId(props.getProperty("groupId", ""));
                    dependency.setArtifactId(props.getProperty("artifactId", ""));
                    dependency.setVersion(props.getProperty("version", ""));
                    return dependency;
                }
            }
        } finally {
            zip.close();
        }
        Matcher matcher = FILE_NAME.matcher(jar.getName());
        if (matcher.matches()) {
            dependency.setArtifactId(matcher.group(1));
            dependency.setVersion(matcher.group(2));
        } else {
            dependency.setArtifactId(jar.getName().substring(0, jar.getName().length() - ".jar".length()));
        }
        return dependency;
    }
}
