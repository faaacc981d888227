/*
 * Callback that takes a single message string and returns nothing.
 */
package org.velriren.ee.agent.core.util;

public interface StringConsumer {
	void accept(String msg);
}
