package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Behind the licence gate, with a licence whose protection is enabled and CSRF blocking set in agent.config, a form
 * POST without the token is blocked: the filter redirects to the agent's attack page, which says so.
 */
public class CsrfBlockingIT {

	@Test
	public void aFormPostWithoutTheTokenIsRedirectedToTheAttackPage() throws Exception {
		HttpHarness h = new HttpHarness("csrf-blocking", "hdiv.toolbar.enabled=false\ncsrf.blocking=true\n");
		h.servlet("/", new RequestProtectionIT.Echo());
		h.start();
		try {
			assertEquals("", h.request("POST", "/form", "x=1", "Content-Type", "application/x-www-form-urlencoded",
					"User-Agent", "Mozilla/5.0"));
			assertEquals("302", h.status);
			String location = h.headers.get("Location").get(0);
			assertTrue(location, location.startsWith("/example/hdiv-devtool/attack;"));
			String reported = h.reported();
			assertTrue(reported, reported.contains("\"attackType\":\"CSRF\""));
			assertTrue(reported, reported.contains("\"actionTaken\":\"BLOCK\""));
			String page = h.request("GET", location.substring("/example".length()), null);
			assertEquals("200", h.status);
			assertTrue(page, page.contains("<h1>Attack Blocked</h1>"));
		} finally {
			h.stop();
		}
	}
}
