package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import example.Regex;
import example.Xml;

/**
 * Behind the licence gate: an XML document with an external file entity and a catastrophic regular
 * expression on a long input reach the threats facade; a plain document and a short input report nothing.
 */
public class ParsingIT {

	@Test
	public void externalEntityAndRegexDosReachTheThreatsFacade() throws Exception {
		GuardedTomcat app = new GuardedTomcat("parsing-it", null).serve("/xml", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				return Xml.text(request.getParameter("doc"));
			}
		}).serve("/regex", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				return String.valueOf(Regex.matches(request.getParameter("text")));
			}
		}).start();
		File secret = new File("target/parsing-it/secret.txt");
		FileOutputStream out = new FileOutputStream(secret);
		out.write("s3cret".getBytes("UTF-8"));
		out.close();
		String entity = "<!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]>";
		try {
			assertEquals("200 plain", app.get("/xml?doc=" + URLEncoder.encode("<a>plain</a>", "UTF-8")));
			assertEquals("200 true", app.get("/regex?text=aaaaaaaaaaaa"));
			assertEquals(Arrays.asList(), app.threats("XXE", "REGEX_DOS"));

			// Without a licence that enables protection the attack is reported, not blocked.
			assertEquals("200 s3cret", app.get("/xml?doc=" + URLEncoder.encode(entity + "<a>&e;</a>", "UTF-8")));
			assertEquals(Arrays.asList("XXE " + entity.substring(0, 13) + ":+-" + entity.substring(13, entity.length() - 2)
					+ "-+:]><a>&e;</a> rule XXE Attack"), app.threats("XXE"));

			assertEquals("200 false", app.get("/regex?text=aaaaaaaaaaaaaaaaaaaa!"));
			List<String> found = app.threats("REGEX_DOS");
			assertEquals(found.toString(), 1, found.size());
			assertTrue(found.get(0), found.get(0).startsWith("REGEX_DOS ReDoS detected on charSequence:"));
			assertTrue(found.get(0), found.get(0).endsWith(" at example.Regex"));
		} finally {
			app.stop();
		}
	}
}
