/*
 * Loads the license by its bare relative name, with classpath loading off, and hands off to the
 * next finder when that gives nothing.
 */
package org.velriren.ee.license.locator;

import org.velriren.ee.license.pb.impl.SignedLicense;

public class CurrentDirLicenseFinder extends LicenseFinder {

	@Override
	public SignedLicense findLicense() {
		final String configDir = null;
		logDebug("Looking for the license in the current dir...");
		SignedLicense signedLicense = createChecker().loadLicense(LICENSE_NAME);
		if (signedLicense == null && next != null) {
			return next.findLicense();
		} else {
			return signedLicense;
		}
	}
}
