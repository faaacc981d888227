/*
 * Loads the license from the relative path lib/ plus the license name, with classpath loading off,
 * and falls back to the next finder when that fails.
 */
package org.velriren.ee.license.locator;

import org.velriren.ee.license.pb.impl.SignedLicense;

public class LibDirLicenseFinder extends LicenseFinder {

	@Override
	public SignedLicense findLicense() {
		final String configDir = null;
		logDebug("Looking for the license in the current lib dir...");
		SignedLicense signedLicense = createChecker().loadLicense("lib/" + LICENSE_NAME);
		if (signedLicense == null && next != null) {
			return next.findLicense();
		} else {
			return signedLicense;
		}
	}
}
