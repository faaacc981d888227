/*
 * Singleton Function that returns its argument cast to String; WhitelistAnalyzer exposes it as
 * NO_CONVERTER for values used unchanged.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import org.velriren.ee.commons.function.Function;

final class IdentityConverter implements Function {

	private static final IdentityConverter instance = new IdentityConverter();

	private IdentityConverter() {
	}

	public Object apply(Object e) {

		return (String) e;
	}

	public static Function getInstance() {
		return instance;
	}

}
