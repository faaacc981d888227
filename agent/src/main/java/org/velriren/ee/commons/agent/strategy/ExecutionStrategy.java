/*
 * Decides, per request URI, whether request analysis should run.
 */
package org.velriren.ee.commons.agent.strategy;

public interface ExecutionStrategy {

	boolean shouldExecute(String uri);
}
