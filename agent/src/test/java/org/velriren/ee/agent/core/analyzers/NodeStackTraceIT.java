package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Behind the licence gate with the NodeJS platform set in agent.config, the stack trace analyzer is StackTraceParser,
 * which reports a V8 stack trace in a response.
 */
public class NodeStackTraceIT {

	@Test
	public void aV8StackTraceInTheBodyIsReported() throws Exception {
		HttpHarness h = new HttpHarness("node-stack-trace", "hdiv.default.platform=NodeJS\n");
		h.servlet("/trace", new ResponseAnalyzersIT.Page("text/plain",
				"TypeError: Cannot read properties of undefined (reading 'id')\n"
						+ "    at Object.handler (/app/routes/users.js:10:15)\n"
						+ "    at Layer.handle (/app/node_modules/express/lib/router/layer.js:95:5)\n"
						+ "    at next (/app/node_modules/express/lib/router/route.js:137:13)\n"
						+ "    at Route.dispatch (/app/node_modules/express/lib/router/route.js:112:3)\n"
						+ "    at /app/node_modules/express/lib/router/index.js:281:22\n"));
		h.start();
		try {
			h.request("GET", "/trace", null);
			String reported = h.reported();
			assertTrue(reported, reported.contains("\"type\":\"STACKTRACE_LEAK\""));
		} finally {
			h.stop();
		}
	}
}
