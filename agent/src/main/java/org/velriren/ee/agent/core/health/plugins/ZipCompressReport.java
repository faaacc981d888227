/*
 * Compresses the files passed in by the file-plugin base into one archive in the temp location,
 * named after the plugin. The size limit comes from the resolved "?FILE_SIZE" template, and -1 is
 * used when that value does not parse as a long. The source files are kept.
 */
package org.velriren.ee.agent.core.health.plugins;

import org.velriren.ee.agent.core.health.ReportingManager;

public class ZipCompressReport extends AbstractFilePlugin {

	public static final String fileSizeKey = "?FILE_SIZE";

	public static final String completePathKey = "CompletePath";

	@Override
	protected void processFiles(String[] files) {
		// An empty array skips both the logging and the compression.
		if (files.length > 0) {
			long maximum = -1;
			try {
				maximum = Long.parseLong(resolveTemplate(fileSizeKey));
			}
			catch (Exception ex) {
				// ignore, size stays -1
			}
			context.logInfo(this.getClass().getName() + " Compressing files:" + files.length);
			compressFiles(files, maximum, false);
			context.logInfo(this.getClass().getName() + " Files compressed");
		}
	}

	protected void compressFiles(String[] files, long maximum, boolean deleteFiles) {
		ReportingManager.compressZIP(files, resolveTempFile(pluginName + ".zip"), deleteFiles, context, maximum);
	}

}
