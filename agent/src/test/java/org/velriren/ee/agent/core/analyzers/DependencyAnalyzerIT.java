package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.velriren.ee.agent.core.messaging.EventQueue;
import org.velriren.ee.commons.FacadeFactory;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.http.SingleAppUriToAppMapper;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.appname.AppNameResolverImpl;

import com.prirarex.vulnerabilities.core.OfflineFeed;
import com.sun.net.httpserver.HttpServer;

import stubs.console.ConsoleServer;

/**
 * Behind the licence gate, on the agent jar as -javaagent lays it out: the example application is found with two
 * libraries in its class loader (as Tomcat's web application loader holds WEB-INF/lib), and the dependency analyzer,
 * through the dependency-check that the jar carries, reports both with their identifiers to the console stand-in.
 */
public class DependencyAnalyzerIT {

	@Test
	public void theLibrariesOfTheApplicationReachTheConsole() throws Exception {
		HttpServer console = ConsoleServer.start(0);
		String url = "http://127.0.0.1:" + console.getAddress().getPort() + ConsoleServer.CONTEXT;
		File dir = new File("target/dependency-analyzer-it").getAbsoluteFile();
		// the network analyzers off
		OfflineFeed.install(dir);
		System.setProperty("hdiv.single.app", "true");
		BehindTheGate.start(new File(dir, "config").getPath());
		AnalyzerManager.initialize();
		// no servlet filter here to build the toolbar
		System.setProperty("hdiv.toolbar.enabled", "false");
		FacadeFactory.initFacades(url, false);
		SecurityThreatsFacade threats = ServiceRegistryFactory.get(SecurityThreatsFacade.class);
		EventQueue queue = new EventQueue();
		queue.start(threats.andThen(queue));
		File lib = new File(dir, "WEB-INF/lib");
		URL[] jars = { OfflineFeed.jar(lib, "commons-collections", "commons-collections", "3.2.1").toURI().toURL(),
				OfflineFeed.jar(lib, "org.slf4j", "slf4j-api", "1.7.36").toURI().toURL() };

		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(new URLClassLoader(jars, loader));
		try {
			new SingleAppUriToAppMapper(null).init(new AppNameResolverImpl.ResolvedAppInfo("example", null), null);
		} finally {
			thread.setContextClassLoader(loader);
		}
		threats.report();

		String listed = "";
		for (int i = 0; i < 100 && listed.split("LIBRARY_WITH_KNOWN_VULNERABILITY").length < 3; i++) {
			Thread.sleep(100);
			listed = new String(IOUtils.toByteArray(new URL(url + "/public/api/vulnerableLibraries?application=example")
					.openStream()), "UTF-8");
		}
		console.stop(0);
		// the identifiers that the collector reads from the package URLs, as group:artifact:version
		assertTrue(listed, listed.contains("\"value\":\"commons-collections:commons-collections:3.2.1\""));
		assertTrue(listed, listed.contains("\"value\":\"org.slf4j:slf4j-api:1.7.36\""));
		assertEquals(listed, 3, listed.split("LIBRARY_WITH_KNOWN_VULNERABILITY").length);
	}
}
