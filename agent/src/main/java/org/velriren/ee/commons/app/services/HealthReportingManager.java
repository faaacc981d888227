package org.velriren.ee.commons.app.services;

import java.io.File;
import java.util.Map;

/**
 * Writes the agent's health reports. The agent's ReportingManager is registered as this type
 * through an adapter.
 */
public interface HealthReportingManager {

	void initializeExceptionInfo(Map<String, String> params, Throwable t);

	boolean dumpReport(int reportCode, Map<String, String> reportParams);

	File dumpAndGetReport(int reportCode, Map<String, String> reportParams);
}
