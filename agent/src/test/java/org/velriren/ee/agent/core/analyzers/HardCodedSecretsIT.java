package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import example.Secrets;

/**
 * Behind the licence gate: a password constant found when its class loads and a constant used as key
 * material reach the threats facade; a plain constant and a key from the request report nothing.
 */
public class HardCodedSecretsIT {

	@Test
	public void hardCodedSecretsReachTheThreatsFacade() throws Exception {
		GuardedTomcat app = new GuardedTomcat("hardcoded-it", null).serve("/load", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				Class.forName("example.Secrets$" + "UiSettings");
				Class.forName("example.Secrets$" + "DbSettings");
				return Secrets.givenKey(request.getParameter("key")) + " " + Secrets.fixedKey();
			}
		}).start();
		try {
			assertEquals("200 AES AES", app.get("/load?key=fedcba9876543210"));
			List<String> found = app.threats("HARDCODED_PASSWORD", "HARDCODED_KEY");
			assertEquals(found.toString(), 2, found.size());
			assertEquals("HARDCODED_PASSWORD DB_PASSWORD=****xx91 at example.Secrets$DbSettings", found.get(0));
			// Where the key is used is not located (HardCodedKeyAnalyzer reads one frame of the stack).
			assertTrue(found.get(1), found.get(1).startsWith(
					"HARDCODED_KEY Hardcoded key for secret key, defined at example.Secrets field KEY"));
		} finally {
			app.stop();
		}
	}
}
