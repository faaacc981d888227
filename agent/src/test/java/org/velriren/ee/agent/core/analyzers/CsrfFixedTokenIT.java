package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Behind the licence gate with CSRF blocking and a fixed token shorter than 16 characters: a form POST with the token
 * that the page carries goes through.
 */
public class CsrfFixedTokenIT {

	@Test
	public void aPostWithTheTokenThatThePageCarriesGoesThrough() throws Exception {
		HttpHarness h = new HttpHarness("csrf-fixed-token",
				"hdiv.toolbar.enabled=false\ncsrf.blocking=true\nhdiv.csrf.token.value=abc\n");
		h.servlet("/", new RequestProtectionIT.Echo());
		h.start();
		try {
			String page = h.request("GET", "/form", null, "User-Agent", "Mozilla/5.0");
			Matcher token = Pattern.compile("token = '([^']*)'").matcher(page);
			assertTrue(page, token.find());
			assertEquals("x=1", h.request("POST", "/form", "x=1&_HDIV_A_STATE_=" + URLEncoder.encode(token.group(1), "UTF-8"),
					"Content-Type", "application/x-www-form-urlencoded", "User-Agent", "Mozilla/5.0"));
			assertEquals("200", h.status);
		} finally {
			h.stop();
		}
	}
}
