/*
 * Loads the license from the parent of the configured config directory. It defers to the next
 * finder when the property is unset or empty, or when nothing loads.
 */
package org.velriren.ee.license.locator;

import java.io.File;

import org.velriren.ee.license.pb.impl.SignedLicense;

public class ParentDirLicenseFinder extends LicenseFinder {

    @Override
    public SignedLicense findLicense() {
        SignedLicense signedLicense = null;
        logDebug("Looking for the license in the parent config dir...");
        String configDir = System.getProperty(CONFIG_DIR_PROPERTY);
        if (configDir != null && configDir.length() != 0) {
            // Example: /opt/app/conf becomes /opt/app; with no separator in the value, lastIndexOf
            // gives -1 and substring throws.
            configDir = configDir.substring(0, configDir.lastIndexOf(File.separator));
            signedLicense = createChecker().loadLicense(new File(configDir, LICENSE_NAME).getAbsolutePath());
        }
        if (signedLicense == null && next != null) {
            return next.findLicense();
        } else {
            return signedLicense;
        }
    }
}
