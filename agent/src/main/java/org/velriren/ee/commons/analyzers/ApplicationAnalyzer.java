package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.app.Application;

/**
 * An analyzer that is told when an application is found, filtered out or destroyed.
 */
public interface ApplicationAnalyzer {

	enum EventType {
		FOUND, FILTERED, DESTROY
	}

	void onApplicationEvent(EventType type, Application application);
}
