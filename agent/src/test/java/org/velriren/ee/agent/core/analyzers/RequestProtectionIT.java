package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.velriren.ee.commons.Codec;

/**
 * Behind the licence gate, the request analyzers run in the agent's filter in front of servlets in embedded Tomcat 9,
 * with their rules in agent.config; their attacks are what the threats facade submits to the console stand-in. The
 * statuses keep their default protection, monitoring: attacks are reported, not blocked.
 */
public class RequestProtectionIT {

	static HttpHarness h;

	@BeforeClass
	public static void start() throws Exception {
		h = new HttpHarness("request-protection", "hdiv.toolbar.enabled=false\n"
				+ "request_dos.windowRules.1={\"name\":\"dos\",\"uri\":\"=_/dos\",\"maxRequestNumber\":3,\"windowDurationSeconds\":60}\n"
				+ "malicious_ip.maxRequestNumber=3\nmalicious_ip.windowDurationSeconds=60\n"
				+ "malicious_bot.attackBlackList.1==_sqlmap\nmalicious_bot.attackBlackListDesc.1=sqlmap\n"
				+ "custom_input_validation.appNames.1=example\n"
				+ "custom_input_validation.configs.1={\"paramExclusions\":[],\"editableState\":false,\"editableValidations\":"
				+ "[{\"pattern\":{\"pattern\":\"/val.*\"},\"parameters\":[\"QueryString\"],\"ruleGroups\":[{\"rules\":"
				+ "[{\"name\":\"noDigits\",\"rejectedPattern\":{\"pattern\":\"[0-9]\"}}]}]}]}\n");
		// the default servlet, which the agent's pages (captcha) go through
		h.servlet("/", new Echo());
		h.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		h.stop();
	}

	@Test
	public void aFormPostWithoutTheCsrfTokenIsReportedAndLetThrough() throws Exception {
		String page = h.request("GET", "/form", null);
		assertTrue(page, page.contains("var name = '_HDIV_A_STATE_'"));
		h.reported();
		assertEquals("x=1", h.request("POST", "/form", "x=1", "Content-Type", "application/x-www-form-urlencoded",
				"User-Agent", "Mozilla/5.0"));
		assertAttack(h.reported(), "CSRF", "/example/form");
	}

	@Test
	public void requestsOverTheDosRuleAreReportedAndTheCaptchaPageShowsAnImage() throws Exception {
		for (int i = 0; i < 4; i++) {
			h.request("GET", "/dos", null);
		}
		assertAttack(h.reported(), "REQUEST_DOS", "127.0.0.1");
		String page = h.request("GET", "/hdiv-devtool/attack-captcha", null);
		Matcher image = Pattern.compile("src=\"data:image/jpeg;base64,([^\"]+)\"").matcher(page);
		assertTrue(page, image.find());
		BufferedImage captcha = ImageIO.read(new ByteArrayInputStream(Codec.decode(image.group(1))));
		assertEquals(240, captcha.getWidth());
		assertEquals(50, captcha.getHeight());
	}

	@Test
	public void aBannedIpABotAndAForgedForwardedForAreReported() throws Exception {
		for (int i = 0; i < 4; i++) {
			h.request("GET", "/ip", null, "X-Forwarded-For", "10.0.0.66");
		}
		h.request("GET", "/bot", null, "User-Agent", "sqlmap/1.7");
		h.request("GET", "/forged", null, "X-Forwarded-For", "<script>");
		String reported = h.reported();
		assertAttack(reported, "MALICIOUS_IP", "10.0.0.66");
		assertAttack(reported, "MALICIOUS_BOT", "sqlmap/1.7");
		assertAttack(reported, "X_FORWARDED_FOR", "X-Forwarded-For: <script>");
	}

	@Test
	public void aCustomValidationRuleRejectingDigitsMatchesTheQueryString() throws Exception {
		h.request("GET", "/val?q=abc1", null);
		assertAttack(h.reported(), "CUSTOM_INPUT_VALIDATION", ":+-q=abc1-+:");
	}

	private static void assertAttack(String reported, String type, String value) {
		assertTrue(type + " " + reported, reported.contains("\"attackType\":\"" + type + "\",\"paramName\":"));
		assertTrue(reported, Pattern.compile("\"attackType\":\"" + type + "\",\"paramName\":[^,]*,\"paramValue\":\""
				+ Pattern.quote(value) + "\",[^}]*\"actionTaken\":\"NOTIFY\"").matcher(reported).find());
	}

	static class Echo extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/html");
			response.getWriter().print("<html><body><form method='post'><input name='x'></form>" + request.getQueryString()
					+ "</body></html>");
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			response.getWriter().print("x=" + request.getParameter("x"));
		}
	}
}
