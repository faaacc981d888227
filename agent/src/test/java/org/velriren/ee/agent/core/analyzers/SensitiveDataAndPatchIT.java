package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.velriren.ee.agent.core.analyzers.instrument.virtualpatch.CvePatchType;

/**
 * Behind the licence gate (one GuardedTomcat per JVM, so one for both jobs): sensitive data in a log call and
 * a virtual patch of a JDK class.
 */
public class SensitiveDataAndPatchIT {

	private static GuardedTomcat app;

	@BeforeClass
	public static void start() throws Exception {
		app = new GuardedTomcat("sensitive-patch-it", "sensitive_data_violation.sensitiveConfig={\"classifiers\":[{\"id\":\"CARD\",\"target\":\"VALUES\","
				+ "\"permissions\":{\"LOGGING\":false},\"valueParser\":{\"pattern\":\"[0-9]{4}-[0-9]{4}\"}}],\"sensitivityInfo\":[]}\n"
				+ "vulnerabilities.windowRuleNames.1=Patch CVE-2017-10355\n"
				+ "vulnerabilities.windowRules.1={\"name\":\"Patch CVE-2017-10355\",\"byteCodePatch\":true}\n"
				+ "vulnerabilities.windowRuleNames.2=Patch CVE-2017-3241\n"
				+ "vulnerabilities.windowRules.2={\"name\":\"Patch CVE-2017-3241\",\"byteCodePatch\":false}\n")
				.serve("/log", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				java.util.logging.Logger.getLogger("example").info(request.getParameter("card"));
				return "logged";
			}
		}).serve("/ftp", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				String before = System.getProperty("sun.net.client.defaultReadTimeout");
				Class.forName("sun.net.ftp.impl.FtpClient");
				return before + " " + System.getProperty("sun.net.client.defaultReadTimeout");
			}
		}).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/** A card number logged through java.util.logging by a classifier without the logging permission. */
	@Test
	public void sensitiveDataLoggedReachesTheThreatsFacade() throws Exception {
		assertEquals("200 logged", app.get("/log?card=none"));
		assertEquals(Arrays.asList(), app.threats("SENSITIVE_DATA_VIOLATION"));
		assertEquals("200 logged", app.get("/log?card=1234-5678"));
		// Logger.info calls Logger.log, both hooked, so the one call is reported twice.
		assertEquals(new HashSet<String>(Arrays.asList("SENSITIVE_DATA_VIOLATION Classifier: CARD does not have permission: LOGGING"
				+ " for value: 1234-5678 at org.apache.catalina.core.ApplicationFilterChain")),
				new HashSet<String>(app.threats("SENSITIVE_DATA_VIOLATION")));
	}

	/** The bytecode patch rule of CVE-2017-10355 rewrites the JDK FTP client's static initializer when it loads. */
	@Test
	public void virtualPatchRewritesTheJdkFtpClient() throws Exception {
		assertEquals("200 null 300000", app.get("/ftp"));
		// A rule not marked as a bytecode patch enables nothing.
		assertFalse(CvePatchType.CVE_2017_3241.isEnabled());
	}
}
