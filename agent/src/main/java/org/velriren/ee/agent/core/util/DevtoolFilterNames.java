package org.velriren.ee.agent.core.util;

/**
 * Names of the development tools filter.
 */
public class DevtoolFilterNames {

	private DevtoolFilterNames() {
	}

	public static final String filterName = "DevtoolFilter";

	/**
	 * Built from filterName so the two stay in step.
	 */
	public static final String filterClassName = "org.velriren.enterprise.agent.core.filter." + filterName;

}
