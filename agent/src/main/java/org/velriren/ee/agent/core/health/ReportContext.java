package org.velriren.ee.agent.core.health;

import java.io.File;

/**
 * What a report and its plugins need from the manager that runs them: where to write and where to
 * log.
 */
public interface ReportContext {

	/**
	 * Directory where plugins leave the files of the report being built.
	 */
	File getTempDir();

	/**
	 * Directory holding the finished report zips.
	 */
	File getOutputDir();

	void logInfo(String info);

	void logError(Throwable t);
}
