package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Behind the licence gate, the response analyzers run in the agent's filter in front of servlets in embedded Tomcat 9;
 * their findings are what the threats facade submits to the console stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResponseAnalyzersIT {

	static HttpHarness h;

	@BeforeClass
	public static void start() throws Exception {
		h = new HttpHarness("response-analyzers", null);
		h.servlet("/bare", new Page("text/html", "<html><body><form method='post'><input name='x'></form></body></html>"));
		h.servlet("/plain", new Page("text/plain", "ok"));
		h.servlet("/onform", new Page("text/html", "<html><body><form\nmethod='post'><input name='x'></form></body></html>"));
		h.servlet("/offform", new Page("text/html",
				"<html><body><form autocomplete=\"off\"\nmethod='post'><input name='x'></form></body></html>"));
		h.servlet("/card", new Page("text/plain", "paid with 4111111111111111"));
		h.servlet("/crossdomain.xml", new Page("text/xml",
				"<cross-domain-policy><allow-access-from domain=\"*\"/></cross-domain-policy>"));
		h.servlet("/trace", new Page("text/html", null));
		h.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		h.stop();
	}

	@Test
	public void aBarePageWithACookieIsReportedForItsMissingHeadersAndCookieFlags() throws Exception {
		String body = h.request("GET", "/bare?cookie=a", null);
		String reported = h.reported();
		for (String type : new String[] { "CSP_HEADER_MISSING", "HSTS_HEADER_MISSING", "XCONTENTTYPE_HEADER_MISSING",
				"CLICKJACKING_CONTROL_MISSING", "CACHE_CONTROLS_MISSING", "INSECURE_HTTP" }) {
			assertTrue(type, reported.contains("\"type\":\"" + type + "\""));
		}
		for (String type : new String[] { "COOKIE_NOT_SECURE", "COOKIE_NOT_HTTP_ONLY", "COOKIE_SAME_SITE_MISSING" }) {
			assertTrue(type, reported.contains("\"type\":\"" + type + "\",\"url\":\"/example/bare\",\"httpParameterName\":null,"
					+ "\"httpOriginalValue\":null,\"paramType\":null,\"taintedValue\":\"Name:a value:b\""));
		}
		assertTrue(h.headers.get("Set-Cookie").toString(), h.headers.get("Set-Cookie").toString().contains("a=b"));
		// the client protection script (UntrustedClientAccessAnalyzer) is added to the page
		assertTrue(body, body.contains("Untrusted client access"));
	}

	@Test
	public void bStackTraceInTheBodyIsReported() throws Exception {
		h.request("GET", "/trace", null);
		String reported = h.reported();
		assertTrue(reported, reported.contains("\"type\":\"STACKTRACE_LEAK\""));
	}

	@Test
	public void cCardNumberWildcardPolicyAndParameterPollutionAreReported() throws Exception {
		h.request("GET", "/card", null);
		h.request("GET", "/crossdomain.xml", null);
		h.request("GET", "/plain?a=1&a=2", null);
		h.request("GET", "/plain", null, "Authorization", "Basic dXNlcjpwYXNz");
		String reported = h.reported();
		for (String type : new String[] { "CREDIT_CARD_LEAK", "CROSS_DOMAIN_POLICY", "FORM_PARAMETER_POLLUTION",
				"BASIC_DIGEST_AUTH" }) {
			assertTrue(type + " " + reported, reported.contains("\"type\":\"" + type + "\""));
		}
	}

	@Test
	public void dAHarmlessRequestIsReportedByNoneOfTheNewAnalyzers() throws Exception {
		h.request("GET", "/plain", null);
		String session = h.headers.get("Set-Cookie").get(0).split(";")[0];
		h.reported();
		assertEquals("ok", h.request("GET", "/plain?a=1", null, "X-Forwarded-Proto", "https", "Cookie", session,
				"User-Agent", "Mozilla/5.0", "X-Forwarded-For", "10.0.0.1"));
		String reported = h.reported();
		for (String type : new String[] { "MALICIOUS_IP", "MALICIOUS_BOT", "BASIC_DIGEST_AUTH", "FORM_PARAMETER_POLLUTION",
				"COOKIE_NOT_SECURE", "COOKIE_NOT_HTTP_ONLY", "INSECURE_HTTP", "CREDIT_CARD_LEAK", "CROSS_DOMAIN_POLICY",
				"COOKIE_SAME_SITE_MISSING", "X_FORWARDED_FOR", "INSECURE_CLIENT_DOMAIN", "STACKTRACE_LEAK" }) {
			assertTrue(type + " " + reported, !reported.contains("\"" + type + "\""));
		}
	}

	@Test
	public void eAFormThatTurnsAutocompleteOffBeforeALineBreakIsNotReported() throws Exception {
		h.request("GET", "/onform", null);
		h.request("GET", "/offform", null);
		String reported = h.reported();
		assertTrue(reported, reported.contains("\"type\":\"AUTOCOMPLETE_MISSING\",\"url\":\"/example/onform\""));
		assertTrue(reported, !reported.contains("\"type\":\"AUTOCOMPLETE_MISSING\",\"url\":\"/example/offform\""));
	}

	@Test
	public void fXssProtectionInBlockModeIsNotReportedAndTurnedOffIs() throws Exception {
		h.request("GET", "/plain?xss=0", null);
		h.request("GET", "/card?xss=1%3B+mode%3Dblock", null);
		String reported = h.reported();
		assertTrue(reported, reported.contains("\"type\":\"XXSSPROTECTION_HEADER_DISABLED\",\"url\":\"/example/plain\""));
		assertTrue(reported, !reported.contains("\"type\":\"XXSSPROTECTION_HEADER_DISABLED\",\"url\":\"/example/card\""));
	}

	static class Page extends HttpServlet {

		final String type, text;

		Page(String type, String text) {
			this.type = type;
			this.text = text;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType(type);
			if (request.getParameter("cookie") != null) {
				response.addCookie(new Cookie(request.getParameter("cookie"), "b"));
			}
			if (request.getParameter("xss") != null) {
				response.setHeader("X-XSS-Protection", request.getParameter("xss"));
			}
			PrintWriter writer = response.getWriter();
			if (text != null) {
				writer.print(text);
			} else {
				writer.print("<html><body><pre>");
				new IllegalStateException("failed").printStackTrace(writer);
				writer.print("</pre></body></html>");
			}
		}
	}
}
