/*
 * Flags weak passwords in Spring UsernamePasswordAuthenticationToken objects. start instruments
 * that class's constructor with an aspect whose consumer calls checkCredentials, which reads
 * credentials reflectively and only from authenticated tokens. sample reads getPassword
 * reflectively instead. Both paths apply isWeakPassword and report a plain message.
 */
package org.velriren.ee.agent.core.analyzers.weak;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.sink.UsernamePasswordAuthenticationTokenAspect;

public class WeakPasswordAnalyzer extends AbstractTypedAnalyzer<Object> {

	List<InstrumentationHelper> watchedTokens = new ArrayList<>();

	public WeakPasswordAnalyzer() {
		super(VulnerabilityType.WEAK_PASSWORD);
	}

	@Override
	public void start(final Instrumentation instrumentation) {
		super.start(instrumentation);
		instrumentConstructor(LibraryPackages.SPRING.joinSlashed(
				"/security/authentication/UsernamePasswordAuthenticationToken"),
				new UsernamePasswordAuthenticationTokenAspect(CredentialsConsumer.forAnalyzer(this)));
	}

	private String getCredentials(final Object authenticationToken) {
		try {
			// A null result from isAuthenticated fails on unboxing and, like any other reflective
			// failure, is logged and yields null; unauthenticated tokens are never checked.
			Boolean authenticated = (Boolean) authenticationToken.getClass().getMethod("isAuthenticated").invoke(
					authenticationToken);
			if (!authenticated) {
				return null;
			}
			Object credentials = authenticationToken.getClass().getMethod("getCredentials").invoke(authenticationToken);
			if (!(credentials instanceof String)) {
				return null;
			}
			return (String) credentials;
		} catch (final Exception e) {
			log.error("Error while getting credentials", e);
		}
		return null;
	}

	boolean isWeakPassword(final String password) {
		final int length = password.length();
		final char[] charArray = password.toCharArray();
		boolean containsLetter = false;
		boolean hasNoNonAlphanumeric = true;
		for (char ch : charArray) {
			// Any non-letter, digits included, clears the all-letters flag.
			if (!Character.isLetter(ch)) {
				hasNoNonAlphanumeric = false;
			} else {
				containsLetter = true;
			}
		}
		// Weak means at least one letter and either fewer than 6 characters, or only letters and
		// fewer than 10. For example, "abc" and "abcdefgh" are weak, while "abcdef12", "12345" and
		// "abcdefghij" are not.
		return containsLetter && (length < 6 || (hasNoNonAlphanumeric && length < 10));
	}

	@Override
	public void sample(final Object value) {
		checkPassword(value);
	}

	private void checkPassword(final Object token) {
		try {
			// Failures on this path are only printed to standard error, not logged.
			Object password = token.getClass().getMethod("getPassword").invoke(token);
			if (password != null && isWeakPassword(password.toString())) {
				reporter.report("Weak password detected");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// checks the credentials of an authenticated token
	void checkCredentials(final Object authenticationToken) {
		final String password = getCredentials(authenticationToken);
		if (password != null && isWeakPassword(password)) {
			reporter.report("Weak password detected");
		}
	}

}
