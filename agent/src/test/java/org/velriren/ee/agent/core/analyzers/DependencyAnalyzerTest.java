package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.velriren.ee.commons.FacadeFactory;
import org.velriren.ee.commons.analyzers.http.SingleAppUriToAppMapper;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.appname.AppNameResolverImpl;
import org.velriren.ee.commons.dependencies.SyncMode;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.Dependency;
import org.velriren.ee.commons.threat.VulnerableDependency;

import com.prirarex.vulnerabilities.core.DetectorFactory;
import com.prirarex.vulnerabilities.core.OfflineFeed;

/**
 * Behind the licence gate, the example application is found with a vulnerable library in its class loader (as
 * Tomcat's web application loader holds WEB-INF/lib): the dependency analyzer reports it to the threats facade with the
 * evidence that the checker finds its CVE by.
 */
public class DependencyAnalyzerTest {

	@Test
	public void theVulnerableLibraryOfTheApplicationReachesTheThreatsFacade() throws Exception {
		File dir = new File("target/dependency-analyzer-test").getAbsoluteFile();
		OfflineFeed.install(dir);
		System.setProperty("hdiv.single.app", "true");
		BehindTheGate.start(new File(dir, "config").getPath());
		AnalyzerManager.initialize();
		// no servlet filter here to build the toolbar
		System.setProperty("hdiv.toolbar.enabled", "false");
		FacadeFactory.initFacades("http://127.0.0.1:9/hdiv-console-services", false);
		File jar = OfflineFeed.jar(new File(dir, "WEB-INF/lib"), "com.thoughtworks.xstream", "xstream", "1.4.6");

		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(new URLClassLoader(new URL[] { jar.toURI().toURL() }, loader));
		try {
			new SingleAppUriToAppMapper(null).init(new AppNameResolverImpl.ResolvedAppInfo("example", null), null);
		} finally {
			thread.setContextClassLoader(loader);
		}
		List<Dependency> reported = ServiceRegistryFactory.get(SecurityThreatsFacade.class)
				.subscribe(Applications.getApplication("example")).getDependenciesToSend();

		assertEquals(1, reported.size());
		assertEquals("com.thoughtworks.xstream:xstream:1.4.6", reported.get(0).toString());
		List<VulnerableDependency> found = DetectorFactory.createReporter(null).findDependencies(SyncMode.IF_REQUIRED,
				new ArrayList<Artifact>(reported));
		assertEquals(1, found.size());
		assertEquals("CVE-2013-7285", found.get(0).getCveNumber());
	}
}
