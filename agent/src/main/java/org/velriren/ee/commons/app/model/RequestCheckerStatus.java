package org.velriren.ee.commons.app.model;

/**
 * The limits of a request checker.
 */
public interface RequestCheckerStatus {

	int getMaxRequestNumber();

	int getWindowDurationSeconds();

	int getMaxRequestMapSize();

	int getBatchSizeToRemove();
}
