package org.velriren.ee.commons.agent.throughtput;

/**
 * Runs the filter on every request, whatever its URL.
 */
public class FullFilterExecutionStrategy implements FilterExecutionStrategy {

	@Override
	public boolean shouldExecute(String requestURL) {
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FullFilterExecutionStrategy []");
		return builder.toString();	
	}
}
