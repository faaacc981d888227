package org.velriren.ee.commons.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.junit.Test;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;

public class HdivLogReaderTest {

	@Test
	public void readsEachKindOfEntry() throws Exception {
		Vulnerabilities read = new HdivLogReader().parse(new File(getClass().getResource("/hdivAgentLog.hlg").toURI()));

		assertEquals(1, read.getVulnerabilities().size());
		Vulnerability vulnerability = read.getVulnerabilities().get(0);
		assertEquals("app1", vulnerability.getAppName());
		assertEquals("SQL_INJECTION", vulnerability.getType());
		assertEquals("1' or '1'='1", vulnerability.getParameterValue());
		assertEquals(42, vulnerability.getLineNumber());
		assertEquals(123456L, vulnerability.getHash());
		assertEquals(9.5, vulnerability.getScore(), 0);
		assertEquals("REQUEST", vulnerability.getOrigin());

		assertEquals(1, read.getAttacks().size());
		Vulnerabilities.Attack attack = read.getAttacks().get(0);
		assertEquals("XSS", attack.getType());
		assertEquals("html", attack.getValidationRule());
		assertEquals(Long.valueOf(77), attack.getVulnerabilityHash());
		assertEquals(7.5, attack.getScore(), 0);

		assertEquals(1, read.getDependencies().size());
		Dependency dependency = read.getDependencies().get(0);
		assertEquals("app2", dependency.getAppName());
		assertEquals("CVE-2015-7501", dependency.getCveNumber());
		assertEquals(99L, dependency.getHash());
	}

	@Test
	public void readsWhatTheThreatsWrite() throws Exception {
		SourceCodeVulnerability written = new SourceCodeVulnerability(null, VulnerabilityOrigin.REQUEST, VulnerabilityType.XSS,
				new RequestInfo("/shop/find"), "q", "<b>", VulnerabilityOriginType.PARAMETER, "hello <b>", "shop.Find", 12, 7.0, 5L);
		VulnerableDependency dependency = new VulnerableDependency("CVE-1", "bad", null, null, "lib:1.0", 8.1, null);
		String log = "2026-12-17 10:15:30,123 [INFO] shop " + written + "\n2026-12-17 10:15:31,000 [INFO] shop " + dependency + "\n";

		Vulnerabilities read = new HdivLogReader().parse(new BufferedReader(new StringReader(log)));

		Vulnerability vulnerability = read.getVulnerabilities().get(0);
		assertEquals("XSS", vulnerability.getType());
		assertEquals("/shop/find", vulnerability.getUrl());
		assertEquals("PARAMETER", vulnerability.getParameterType());
		assertEquals(5L, vulnerability.getHash());
		assertEquals(dependency.getHash(), read.getDependencies().get(0).getHash());
		assertEquals(8.1, read.getDependencies().get(0).getScore(), 0);
	}

	@Test
	public void emptyLogHasNothing() throws Exception {
		File empty = File.createTempFile("empty", ".hlg");
		empty.deleteOnExit();
		Vulnerabilities read = new HdivLogReader().parse(empty);
		assertTrue(read.getVulnerabilities().isEmpty() && read.getAttacks().isEmpty() && read.getDependencies().isEmpty());
	}
}
