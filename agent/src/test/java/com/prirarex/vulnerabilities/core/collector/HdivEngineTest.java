package com.prirarex.vulnerabilities.core.collector;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import com.prirarex.vulnerabilities.core.OfflineFeed;

public class HdivEngineTest {

	@Test
	public void mainPrintsTheDependencyOfTheJarWithItsIdentifiers() throws Exception {
		File dir = new File("target/hdiv-engine-test");
		OfflineFeed.install(dir);
		File jar = OfflineFeed.jar(new File(dir, "lib"), "com.thoughtworks.xstream", "xstream", "1.4.6");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			HdivEngine.main(new String[] { jar.getPath() });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("fileName='xstream-1.4.6.jar'"));
		assertTrue(printed.toString(), printed.toString().contains("[pkg:maven/com.thoughtworks.xstream/xstream@1.4.6]"));
	}
}
