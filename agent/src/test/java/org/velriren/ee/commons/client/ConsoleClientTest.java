package org.velriren.ee.commons.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.console.ConsoleServer;

public class ConsoleClientTest {

	@Test
	public void traceFilterKeepsRowsByScoreTypeAndIgnoredHash() {
		Vulnerabilities rows = new Vulnerabilities();
		rows.vulnerabilities.add(vulnerability(1, "SQL_INJECTION", 9.0));
		rows.vulnerabilities.add(vulnerability(2, "SQL_INJECTION", 7.0));
		rows.vulnerabilities.add(vulnerability(3, "XSS", 9.5));
		rows.vulnerabilities.add(vulnerability(4, "SQL_INJECTION", 8.0));
		rows.dependencies.add(new Dependency("shop", "CVE-1", "lib-1.0.jar", "old", 9.8, 5));

		Vulnerabilities kept = ConsoleClient.filterVulnerabilities(rows, new VulnerabilityFilter(8.0, "SQL_INJECTION", Arrays.asList("4")));

		assertEquals(1, kept.vulnerabilities.size());
		assertEquals(1, kept.vulnerabilities.get(0).getHash());
		assertEquals(0, kept.dependencies.size());

		kept = ConsoleClient.filterVulnerabilities(rows, new VulnerabilityFilter(9.0, null, Arrays.<String>asList()));
		assertEquals(2, kept.vulnerabilities.size());
		assertEquals(1, kept.dependencies.size());
	}

	@Test
	public void threatsSentToTheConsoleAreListedBack() throws Exception {
		HttpServer console = ConsoleServer.start(0);
		try {
			ConsoleClient client = new ConsoleClient("http://127.0.0.1:" + console.getAddress().getPort() + ConsoleServer.CONTEXT,
					"token", "Tomcat", "shop");
			Vulnerabilities sent = new Vulnerabilities();
			sent.vulnerabilities.add(new Vulnerability("shop", 0, 77, "SQL_INJECTION", 9.0, "REQUEST", "/shop/find", "q", "x'",
					"PARAMETER", "x'", "Shop", 10));
			client.sendAll(sent);

			assertTrue(client.ping());
			assertEquals(Arrays.asList("shop"), client.getApplications());
			Vulnerabilities listed = client.findAll();
			assertEquals(1, listed.vulnerabilities.size());
			assertEquals(77, listed.vulnerabilities.get(0).getHash());
			assertEquals("SQL_INJECTION", listed.vulnerabilities.get(0).getType());
			assertEquals(1, client.findAll().vulnerabilities.size());
		} finally {
			console.stop(0);
		}
	}

	@Test
	public void aLibrarySentForAnApplicationIsFoundWithTheLibraries() throws Exception {
		HttpServer console = ConsoleServer.start(0);
		try {
			ConsoleClient client = new ConsoleClient("http://127.0.0.1:" + console.getAddress().getPort() + ConsoleServer.CONTEXT,
					"token", "Tomcat", "lib");
			org.velriren.ee.commons.threat.Dependency library = new org.velriren.ee.commons.threat.Dependency();
			library.setGroupId("commons-collections");
			library.setArtifactId("commons-collections");
			library.setVersion("3.2.1");
			Vulnerabilities sent = new Vulnerabilities();
			sent.getODependencies().put("lib", Arrays.asList(library));
			client.sendAll(sent);

			Vulnerabilities listed = client.findAll(ConsoleClient.ConsoleVulnerabilityFilter.createFilter(null, null, null));
			assertEquals(0, listed.vulnerabilities.size());
			assertEquals(1, listed.dependencies.size());
			assertEquals("commons-collections:commons-collections:3.2.1", listed.dependencies.get(0).getDependency());
		} finally {
			console.stop(0);
		}
	}

	private static Vulnerability vulnerability(long hash, String type, double score) {
		return new Vulnerability("shop", hash, hash, type, score, "PARAMETER", "/shop/find", "q", "x", "PARAMETER", "x", "Shop", 10);
	}
}
