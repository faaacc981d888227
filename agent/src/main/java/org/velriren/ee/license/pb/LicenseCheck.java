package org.velriren.ee.license.pb;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.license.LicenseCheckContext;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.locator.ClasspathLicenseFinder;
import org.velriren.ee.license.locator.ConfigDirLicenseFinder;
import org.velriren.ee.license.locator.CurrentDirLicenseFinder;
import org.velriren.ee.license.locator.LibDirLicenseFinder;
import org.velriren.ee.license.locator.LicenseFinder;
import org.velriren.ee.license.locator.ParentDirLicenseFinder;
import org.velriren.ee.license.pb.impl.License;
import org.velriren.ee.license.pb.impl.SignedLicense;
import org.velriren.ee.license.remote.RemoteLicenseFetcher;

/**
 * Looks for a signed licence (local finders, then the servers). This build holds no key to verify a
 * signature, so every licence found counts as none and the result is a ProductLicense without licence.
 */
public final class LicenseCheck {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseCheck.class);

    /**
     * Context properties set by MainConfig.checkLicense.
     */
    private static final String SERVER_PROPERTY = "server";
    private static final String SERVER_UUID_PROPERTY = "serverUUID";

    private static LicenseFinder finders;

    private LicenseCheck() {
    }

    /**
     * Builds the finder chain once: config dir, its parent, current dir, ./lib, then classpath or agent jar.
     */
    public static synchronized void setup() {
        if (finders == null) {
            LicenseFinder configDir = new ConfigDirLicenseFinder();
            LicenseFinder parentDir = new ParentDirLicenseFinder();
            LicenseFinder currentDir = new CurrentDirLicenseFinder();
            LicenseFinder libDir = new LibDirLicenseFinder();
            LicenseFinder classpath = new ClasspathLicenseFinder();
            configDir.setNext(parentDir);
            parentDir.setNext(currentDir);
            currentDir.setNext(libDir);
            libDir.setNext(classpath);
            finders = configDir;
        }
    }

    public static ProductLicense check(LicenseCheckContext context) {
        setup();
        License license = verify(finders.findLicense());
        if (license == null) {
            license = verify(RemoteLicenseFetcher.fetchLicense(context));
        }
        return new ProductLicense(license, context.getProperty(SERVER_PROPERTY), context.getProperty(SERVER_UUID_PROPERTY));
    }

    /**
     * Fails closed: without a public key no signature can be verified, and an unverified licence is none.
     */
    private static License verify(SignedLicense signedLicense) {
        if (signedLicense != null) {
            LOG.warn("License found, but its signature cannot be verified (no key in this build): it is ignored.");
        }
        return null;
    }
}
