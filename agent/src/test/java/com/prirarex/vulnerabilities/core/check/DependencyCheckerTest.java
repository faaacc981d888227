package com.prirarex.vulnerabilities.core.check;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.velriren.ee.commons.dependencies.SyncMode;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.Confidence;
import org.velriren.ee.commons.threat.Dependency;
import org.velriren.ee.commons.threat.Identifier;
import org.velriren.ee.commons.threat.VulnerableDependency;

import com.prirarex.vulnerabilities.core.OfflineFeed;
import com.prirarex.vulnerabilities.core.VulnerableArtifactDetector.ArtifactInfo;

public class DependencyCheckerTest {

	@Test
	public void anArtifactOfTheFeedGetsItsCveACleanOneNoneAndTheFixerAddsItsCve() throws Exception {
		File dir = new File("target/dependency-checker-test");
		// The feed lists xstream up to 1.4.5; the fixer covers 1.4.6 too.
		int year = OfflineFeed.install(dir, "1.4.5");
		Artifact listed = new ArtifactInfo("com.thoughtworks.xstream", "xstream", "1.4.5");
		Dependency collected = new Dependency();
		Identifier maven = new Identifier("maven", "com.thoughtworks.xstream:xstream:1.4.6", null);
		maven.setConfidence(Confidence.HIGH);
		collected.setIdentifiers(Collections.singleton(maven));

		List<VulnerableDependency> found = new DependencyChecker(0, year, new File(dir, "data").getAbsolutePath())
				.findDependencies(SyncMode.IF_REQUIRED, Arrays.asList(listed, new ArtifactInfo("org.slf4j", "slf4j-api", "1.7.36"), collected));

		assertEquals(found.toString(), 2, found.size());
		for (VulnerableDependency vulnerable : found) {
			assertEquals("CVE-2013-7285", vulnerable.getCveNumber());
			assertEquals(vulnerable.getArtifact() == listed ? 7.5 : 5.0, vulnerable.getCvssScore(), 0);
		}
	}
}
