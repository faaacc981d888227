package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import example.Audit;

/**
 * Behind the licence gate: a request header written to the log, a card number in the log and a burst of
 * bad paddings during requests reach the threats facade; a constant message, an order number and a few bad
 * paddings report nothing.
 */
public class LoggingAndPaddingIT {

	@Test
	public void logAndPaddingFindingsReachTheThreatsFacade() throws Exception {
		GuardedTomcat app = new GuardedTomcat("logging-it", null).serve("/log", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				String user = request.getHeader("X-User");
				String message = request.getParameter("message");
				return user != null ? Audit.login(user) : Audit.log(message != null ? message : "order 1234");
			}
		}).serve("/decrypt", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				int bad = Audit.decryptForged(Integer.parseInt(request.getParameter("tokens")), new byte[16]);
				return bad > 100 ? "over 100" : String.valueOf(bad);
			}
		}).start();
		try {
			assertEquals("200 logged", app.get("/log"));
			assertEquals("200 5", app.get("/decrypt?tokens=5"));
			assertEquals(Arrays.asList(), app.threats("LOG_INJECTION", "PCI_LOGGING_VIOLATION", "PADDING_ORACLE"));

			assertEquals("200 logged", app.get("/log", "X-User", "bob"));
			// Logger.info and the Logger.log it calls each report the same finding.
			assertEquals(Collections.singleton("LOG_INJECTION login of :+-bob-+: at example.Audit"),
					new HashSet<String>(app.threats("LOG_INJECTION")));
			assertEquals("200 logged", app.get("/log?message=card+4444444444444448"));
			assertEquals(Collections.singleton("PCI_LOGGING_VIOLATION Credit card tracing occurred:444444444444**** at example.Audit"),
					new HashSet<String>(app.threats("PCI_LOGGING_VIOLATION")));
			assertEquals("200 over 100", app.get("/decrypt?tokens=150"));
			assertEquals(Collections.singleton("PADDING_ORACLE Padding Oracle found at example.Audit"),
					new HashSet<String>(app.threats("PADDING_ORACLE")));
		} finally {
			app.stop();
		}
	}
}
