/*
 * Adapts a WeakPasswordAnalyzer to Consumer so that each token passed to accept goes to
 * checkCredentials; instances come only from forAnalyzer, since the constructor is private.
 */
package org.velriren.ee.agent.core.analyzers.weak;

import org.velriren.ee.commons.function.Consumer;

final class CredentialsConsumer implements Consumer {
	private final WeakPasswordAnalyzer analyzer;

	private CredentialsConsumer(final WeakPasswordAnalyzer analyzer) {
		this.analyzer = analyzer;
	}

	@Override
	public void accept(final Object authenticationToken) {
		analyzer.checkCredentials(authenticationToken);
	}

	public static Consumer forAnalyzer(final WeakPasswordAnalyzer analyzer) {
		return new CredentialsConsumer(analyzer);
	}
}
