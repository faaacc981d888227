/*
 * Strategy that runs analysis for every URI, whatever the configuration.
 */
package org.velriren.ee.commons.agent.strategy;

public class FullExecutionStrategy implements ExecutionStrategy {

	@Override
	public boolean shouldExecute(String uri) {
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FullFilterExecutionStrategy []");
		return builder.toString();
	}
}
