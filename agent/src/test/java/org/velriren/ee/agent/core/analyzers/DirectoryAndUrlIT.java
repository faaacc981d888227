package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import example.Directory;

/**
 * Behind the licence gate: a directory filter and a URL built from a request header reach the threats
 * facade (LDAP injection, SSRF through MiscAnalyzer); a constant filter and a constant URL report nothing.
 */
public class DirectoryAndUrlIT {

	@Test
	public void taintedFilterAndUrlReachTheThreatsFacade() throws Exception {
		GuardedTomcat app = new GuardedTomcat("directory-it", null).serve("/find", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				String user = request.getHeader("X-User");
				return Directory.find(user != null ? user : "alice");
			}
		}).serve("/open", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				String target = request.getHeader("X-Target");
				return Directory.open(target != null ? target : "http://127.0.0.1/");
			}
		}).start();
		try {
			assertEquals("200 none", app.get("/find"));
			assertEquals("200 127.0.0.1", app.get("/open"));
			assertEquals(Arrays.asList(), app.threats("LDAP_INJECTION", "SSRF"));

			assertEquals("200 none", app.get("/find", "X-User", "*"));
			// InitialDirContext.search and the search of the directory behind it each report the finding.
			assertEquals(Collections.singleton("LDAP_INJECTION (uid=:+-*-+:) at example.Directory"),
					new HashSet<String>(app.threats("LDAP_INJECTION")));
			assertEquals("200 169.254.169.254", app.get("/open", "X-Target", "http://169.254.169.254/latest"));
			assertEquals(Arrays.asList("SSRF :+-http://169.254.169.254/latest-+: at example.Directory"), app.threats("SSRF"));
		} finally {
			app.stop();
		}
	}
}
