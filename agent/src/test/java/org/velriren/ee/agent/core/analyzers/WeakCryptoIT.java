package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import example.Digests;
import example.Login;

/**
 * Behind the licence gate: the weak hash, cipher, random and password analyzers report what application
 * code in Tomcat does through the agent's instrumentation to the threats facade; the harmless twins report
 * nothing.
 */
public class WeakCryptoIT {

	@Test
	public void weakAlgorithmsReachTheThreatsFacade() throws Exception {
		GuardedTomcat app = new GuardedTomcat("weak-crypto-it", "insecure_hashing.evidenceBlackList.1===MD5\n"
				+ "insecure_cipher.evidenceBlackList.1==^DES/\n")
				.serve("/hash", new GuardedTomcat.Handler() {

					@Override
					public String handle(HttpServletRequest request) throws Exception {
						return "" + Digests.digest(request.getParameter("alg"), "text");
					}
				}).serve("/cipher", new GuardedTomcat.Handler() {

					@Override
					public String handle(HttpServletRequest request) throws Exception {
						return Digests.cipher(request.getParameter("alg"));
					}
				}).serve("/random", new GuardedTomcat.Handler() {

					@Override
					public String handle(HttpServletRequest request) throws Exception {
						return "" + Digests.draw(request.getParameter("secure") != null);
					}
				}).serve("/login", new GuardedTomcat.Handler() {

					@Override
					public String handle(HttpServletRequest request) throws Exception {
						return "" + Login.authenticate("bob", request.getParameter("password"));
					}
				}).start();
		try {
			assertEquals("200 32", app.get("/hash?alg=SHA-256"));
			assertEquals("200 AES/GCM/NoPadding", app.get("/cipher?alg=AES/GCM/NoPadding"));
			assertEquals("200 true", app.get("/random?secure=1"));
			assertEquals("200 true", app.get("/login?password=Tr0ub4dor%263"));
			assertEquals(Arrays.asList(), app.threats("INSECURE_HASHING", "INSECURE_CIPHER", "WEAK_RANDOMNESS", "WEAK_PASSWORD"));

			assertEquals("200 16", app.get("/hash?alg=MD5"));
			assertEquals(Arrays.asList("INSECURE_HASHING Weak diggest algorithm used:MD5 at example.Digests"), app.threats("INSECURE_HASHING"));
			assertEquals("200 DES/ECB/PKCS5Padding", app.get("/cipher?alg=DES/ECB/PKCS5Padding"));
			assertEquals(Arrays.asList("INSECURE_CIPHER DES/ECB/PKCS5Padding at example.Digests"), app.threats("INSECURE_CIPHER"));
			assertEquals("200 true", app.get("/random"));
			assertEquals(Arrays.asList("WEAK_RANDOMNESS  at example.Digests"), app.threats("WEAK_RANDOMNESS"));
			assertEquals("200 true", app.get("/login?password=abc12"));
			assertEquals(Arrays.asList("WEAK_PASSWORD Weak password detected at example.Login"), app.threats("WEAK_PASSWORD"));
		} finally {
			app.stop();
		}
	}
}
