package org.velriren.ee.commons.app.model;

import java.util.Map;

/**
 * Counts requests by key within a time window and tells when a key goes over its limit.
 */
public interface RequestChecker<T> {

	void startCheck();

	/**
	 * @return true when the key has gone over the limit
	 */
	boolean check(T key);

	void clear();

	Map<T, Integer> getRequests();
}
