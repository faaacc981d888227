package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.pb.impl.License;

/**
 * Behind the licence gate with CSRF blocking set in agent.config: while the licence enables protection, a form POST
 * without the token is blocked (the filter redirects to the agent's attack page, which says so); with a licence
 * whose features leave protection out, the same POST goes through and no attack is reported.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CsrfBlockingIT {

	static HttpHarness h;

	@BeforeClass
	public static void start() throws Exception {
		h = new HttpHarness("csrf-blocking", "hdiv.toolbar.enabled=false\ncsrf.blocking=true\n");
		h.servlet("/", new RequestProtectionIT.Echo());
		h.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		h.stop();
	}

	@Test
	public void aPostWithoutTheTokenIsRedirectedToTheAttackPage() throws Exception {
		assertEquals("", post());
		assertEquals("302", h.status);
		String location = h.headers.get("Location").get(0);
		assertTrue(location, location.startsWith("/example/hdiv-devtool/attack;"));
		String reported = h.reported();
		assertTrue(reported, reported.contains("\"attackType\":\"CSRF\""));
		assertTrue(reported, reported.contains("\"actionTaken\":\"BLOCK\""));
		String page = h.request("GET", location.substring("/example".length()), null);
		assertEquals("200", h.status);
		assertTrue(page, page.contains("<h1>Attack Blocked</h1>"));
	}

	@Test
	public void bWithoutProtectionInTheLicenceThePostGoesThroughUnreported() throws Exception {
		long now = System.currentTimeMillis();
		License iastOnly = new License("test", "test", "test", "test", now, now - 60000, now + 3600000, 1,
				Collections.singletonList(new License.Feature("IAST_ENABLED", now + 3600000)));
		Field licence = MainConfig.class.getDeclaredField("license");
		licence.setAccessible(true);
		licence.set(null, new ProductLicense(iastOnly, null, null));
		assertEquals(ProductLicense.LicenseStatus.DISABLED, MainConfig.getProductLicense().getProtectionStatus());
		assertEquals("x=1", post());
		assertEquals("200", h.status);
		assertTrue(!h.reported().contains("\"attackType\":\"CSRF\""));
	}

	private static String post() throws Exception {
		return h.request("POST", "/form", "x=1", "Content-Type", "application/x-www-form-urlencoded", "User-Agent",
				"Mozilla/5.0");
	}
}
