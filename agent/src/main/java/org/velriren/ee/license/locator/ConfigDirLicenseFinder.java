/*
 * Loads the license file from the directory named by the config-dir system property. The lookup is
 * skipped when the property is unset or empty, and the next finder is tried when nothing loads.
 */
package org.velriren.ee.license.locator;

import java.io.File;

import org.velriren.ee.license.pb.impl.SignedLicense;

public class ConfigDirLicenseFinder extends LicenseFinder {

	@Override
	public SignedLicense findLicense() {
		SignedLicense signedLicense = null;
		logDebug("Looking for the license in the config dir...");

		String configDir = System.getProperty(CONFIG_DIR_PROPERTY);
		if (configDir != null && configDir.length() != 0) {
			signedLicense = createChecker().loadLicense(
					new File(configDir, LICENSE_NAME).getAbsolutePath());
		}

		if (signedLicense == null && next != null) {
			return next.findLicense();
		} else {
			return signedLicense;
		}
	}
}
