/*
 * Holds four request-rate limits with defaults from the constants and exposes them through
 * RequestCheckerStatus. It has no property mapping of its own; subclasses such as BannedIpSettings
 * add these fields to their reflective FIELDS lists.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import org.velriren.ee.commons.app.model.RequestCheckerStatus;

public class RequestRateSettings extends AttackAnalyzer implements RequestCheckerStatus {

	private static final int MAX_REQUEST_NUMBER = 1000;
	private static final int WINDOW_DURATION_SECONDS = 10;
	private static final int MAX_REQUEST_MAP_SIZE = 100000;
	private static final int BATCH_SIZE_TO_REMOVE = 1000;

	/**
	 * Setters store values exactly as given, with no range check, so zero or negative values reach
	 * callers unchanged.
	 */
	private int maxRequestNumber = MAX_REQUEST_NUMBER;
	private int windowDurationSeconds = WINDOW_DURATION_SECONDS;
	private int maxRequestMapSize = MAX_REQUEST_MAP_SIZE;
	private int batchSizeToRemove = BATCH_SIZE_TO_REMOVE;

	public void setMaxRequestNumber(int maxRequestNumber) {
		this.maxRequestNumber = maxRequestNumber;
	}

	public void setWindowDurationSeconds(int windowDurationSeconds) {
		this.windowDurationSeconds = windowDurationSeconds;
	}

	public void setMaxRequestMapSize(int maxRequestMapSize) {
		this.maxRequestMapSize = maxRequestMapSize;
	}

	public void setBatchSizeToRemove(int batchSizeToRemove) {
		this.batchSizeToRemove = batchSizeToRemove;
	}

	@Override
	public int getMaxRequestNumber() {
		return maxRequestNumber;
	}

	@Override
	public int getWindowDurationSeconds() {
		return windowDurationSeconds;
	}

	public int getWindowDurationMillis() {
		// Example: the default 10 seconds gives 10000; the int product stays exact only up to
		// 2147483 seconds.
		return windowDurationSeconds * 1000;
	}

	@Override
	public int getMaxRequestMapSize() {
		return maxRequestMapSize;
	}

	@Override
	public int getBatchSizeToRemove() {
		return batchSizeToRemove;
	}

	@Override
	public String toString() {
		return super.toString() +
				"\nmaxRequestNumber=" + maxRequestNumber +
				" \nwindowDurationSeconds=" + windowDurationSeconds +
				" \nmaxRequestMapSize=" + maxRequestMapSize +
				" \nbatchSizeToRemove=" + batchSizeToRemove;
	}
}
