package org.velriren.ee.agent.core.analyzers.dataflow;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerabilityType;

import com.prirarex.vulnerabilities.core.DetectorFactory;
import com.prirarex.vulnerabilities.core.collector.Collector;

/**
 * Sends the libraries of an application to the console, which answers which of them are
 * vulnerable. The libraries are the jars of the application class loader, as the vulnerable
 * library collector (com.prirarex.vulnerabilities) identifies them, with their evidence.
 */
public class DependencyAnalyzer extends VulnerabilityAnalyzer implements ApplicationAnalyzer {

    public DependencyAnalyzer() {
        super(VulnerabilityType.DEPENDENCY);
    }

    @Override
    public void onApplicationEvent(EventType type, Application application) {
        if (type == EventType.FOUND && getState().isAppEnabled(application)
                && application.getClassLoader() instanceof URLClassLoader) {
            try {
                Collector.CollectorSession session = DetectorFactory.createDataStore(null).createSession();
                for (URL url : ((URLClassLoader) application.getClassLoader()).getURLs()) {
                    if ("file".equals(url.getProtocol()) && url.getPath().endsWith(".jar")) {
                        session.analyzeFile(new File(url.toURI()), application.getClassLoader());
                    }
                }
                for (Artifact artifact : session.getArtifacts()) {
                    application.getInfoPipeline().addInfo(artifact);
                }
            } catch (Exception e) {
                log.debug("Cannot read the libraries of " + application.getName(), e);
            }
        }
    }
}
