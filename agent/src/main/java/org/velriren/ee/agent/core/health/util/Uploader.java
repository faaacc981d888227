package org.velriren.ee.agent.core.health.util;

import java.io.File;

/**
 * Sends a finished report somewhere outside the JVM.
 */
public interface Uploader {

	/**
	 * @param license product key the report belongs to
	 * @param report report zip
	 * @return true when the report was accepted, so the caller may delete it
	 */
	boolean upload(String license, File report);
}
