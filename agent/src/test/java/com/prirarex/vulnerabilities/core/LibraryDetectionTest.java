package com.prirarex.vulnerabilities.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.velriren.ee.commons.dependencies.ProgressListener;
import org.velriren.ee.commons.dependencies.ScanTask;
import org.velriren.ee.commons.dependencies.SyncMode;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerableDependency;

import com.prirarex.vulnerabilities.core.collector.Collector;
import com.prirarex.vulnerabilities.core.collector.LibraryCollector;

public class LibraryDetectionTest {

	@Test
	public void theCollectorReturnsTheJarsOfAFolderAndTheDetectorCallsBackWithThemOnce() throws Exception {
		File dir = new File("target/library-detection-test").getAbsoluteFile();
		OfflineFeed.install(dir);
		System.setProperty("hdiv.config.dir", dir.getPath());
		File lib = new File(dir, "lib");
		OfflineFeed.jar(lib, "com.thoughtworks.xstream", "xstream", "1.4.6");
		OfflineFeed.jar(lib, "org.slf4j", "slf4j-api", "1.7.36");

		Collector.CollectorSession session = new LibraryCollector(new File(dir, "collector").getPath()).createSession();
		for (File jar : lib.listFiles()) {
			session.analyzeFile(jar, getClass().getClassLoader());
		}
		Set<String> collected = new TreeSet<String>();
		for (Artifact artifact : session.getArtifacts()) {
			collected.add(artifact + (artifact.getClassLoader() == getClass().getClassLoader() ? " +loader" : ""));
		}
		assertEquals("[com.thoughtworks.xstream:xstream:1.4.6 +loader, org.slf4j:slf4j-api:1.7.36 +loader]", collected.toString());

		final List<String> calls = new ArrayList<String>();
		final List<VulnerableDependency> vulnerable = new ArrayList<VulnerableDependency>();
		VulnerableArtifactDetector detector = VulnerableArtifactDetector.createFromFile(lib, new ScanTask.ResultCallback() {

			@Override
			public void onResult(Set<Artifact> result, ProgressListener listener) {
				Set<String> names = new TreeSet<String>();
				for (Artifact artifact : result) {
					names.add(artifact.toString());
				}
				calls.add(names.toString());
				vulnerable.addAll(DetectorFactory.createReporter(listener).findDependencies(SyncMode.IF_REQUIRED, result));
			}
		}, new ProgressListener() {

			@Override
			public void onProgress(String message) {
			}

			@Override
			public void onError(String message, Exception e) {
				throw new AssertionError(e);
			}
		}, false);
		detector.scan();
		detector.scan();

		assertEquals(1, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("[com.thoughtworks.xstream:xstream:1.4.6, oracle:jdk:"));
		assertTrue(calls.get(0), calls.get(0).endsWith(", org.slf4j:slf4j-api:1.7.36]"));
		assertEquals(1, vulnerable.size());
		assertEquals("CVE-2013-7285 7.5 com.thoughtworks.xstream:xstream:1.4.6", vulnerable.get(0).getCveNumber() + " "
				+ vulnerable.get(0).getCvssScore() + " " + vulnerable.get(0).getArtifact());
	}
}
