package com.prirarex.vulnchecker.collectors;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.velriren.ee.commons.client.Vulnerabilities;

import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

public class LocalCollectorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsAGzippedLogInASubfolderWithoutDuplicates() throws Exception {
		File build = folder.newFolder("build", "logs");
		String entry = " [INFO] shop SourceCodeVulnerability [type=XSS, httpParameterName=q, httpOriginalValue=x, taintedValue=x, url=/find,"
				+ " className=shop.Find, lineNumber=3, score=7.0, hash=11, paramType=PARAMETER, origin=REQUEST]\n";
		Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(build, "hdivAgentLog.hlg.gz"))), "UTF-8");
		writer.write("2026-12-17 10:00:00,000" + entry + "2026-12-17 10:00:01,000" + entry);
		writer.close();

		Vulnerabilities found = new LocalCollector(new VulnerabilityCheckConfiguration(new String[] { "shop" }, null, null, null, false),
				folder.getRoot()).findAll(System.out);

		assertEquals(1, found.getVulnerabilities().size());
		assertEquals(11L, found.getVulnerabilities().get(0).getHash());
	}
}
