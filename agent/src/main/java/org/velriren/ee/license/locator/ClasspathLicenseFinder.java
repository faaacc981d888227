/*
 * Looks for the license packaged with LicenseClient. If that class has a class loader, a checker
 * reads the license from the classpath. Otherwise the license entry is copied out of the JAR that
 * holds LicenseClient into a temporary file, loaded from there and deleted. If no license comes
 * back, the lookup passes to the next finder in the chain.
 */
package org.velriren.ee.license.locator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import libl.org.apache.commons.io.IOUtils;

import org.velriren.ee.agent.core.health.check.Resources;

import org.velriren.ee.license.pb.impl.LicenseClient;
import org.velriren.ee.license.pb.impl.SignedLicense;

public class ClasspathLicenseFinder extends LicenseFinder {

    static final String TEMP_LICENSE_NAME = "tempLicense";

    static final String TEMP_LICENSE_FILE_NAME = "tempLicense.hdiv";

    @Override
    public SignedLicense findLicense() {
        SignedLicense signedLicense = null;
        logDebug("Looking for the license in the classpath...");
        // A null loader means the bootstrap loader loaded LicenseClient, so the branch below opens
        // the JAR file found by Resources.findLocation instead.
        if (LicenseClient.class.getClassLoader() != null) {
            LicenseClient checker = createChecker();
            checker.setLoadFromClasspath(true);
            signedLicense = checker.loadLicense(LICENSE_NAME);
        } else {
            File extractedJarLicense;
            try {
                extractedJarLicense = extractJarLicense(Resources.findLocation(LicenseClient.class));
                if (extractedJarLicense != null) {
                    // The temporary name plus the extension set in createChecker gives the file
                    // name that extractJarLicense writes; a JAR without a license entry still
                    // returns a File, so this load then finds nothing.
                    signedLicense = createChecker().loadLicense(TEMP_LICENSE_NAME);
                    // delete extracted license file
                    extractedJarLicense.delete();
                }
            } catch (IOException e) {
                // do nothing and find license in next finder
            }
        }

        // This is the chain step every finder shares: it hands over only when this lookup gave no
        // license and a successor is set.
        if (signedLicense == null && next != null) {
            return next.findLicense();
        } else {
            return signedLicense;
        }
    }

    /**
     * Extracts the license file included in the given JAR.
     * 
     * @return file the license is extracted to
     * @throws IOException
     */
    static File extractJarLicense(String jarFileName) throws IOException {
        File targetLicense = null;
        File jarFile = new File(jarFileName);

        // The ZipFile constructor throws IOException for a missing or non-ZIP file; findLicense
        // swallows it and moves on to the next finder.
        ZipFile jarFileToSearch = new ZipFile(jarFile);

        try {
            ZipEntry jarLicenseEntry = jarFileToSearch.getEntry("license.hdiv");
            // The target is set before the entry check, so once the JAR opens the returned File is
            // never null.
            targetLicense = new File(TEMP_LICENSE_FILE_NAME);
            // copy on current working dir
            if (jarLicenseEntry != null && !copyEntry(jarFileToSearch, jarLicenseEntry, targetLicense)) {
                // copy on parent dir of jar file
                targetLicense = new File(jarFile.getParent(), TEMP_LICENSE_FILE_NAME);
                // The result of this second copy is ignored, so the parent-dir path is returned
                // whether or not the copy worked.
                copyEntry(jarFileToSearch, jarLicenseEntry, targetLicense);
            }
        } finally {
            try {
                jarFileToSearch.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return targetLicense;
    }

    /**
     * Returns false instead of throwing, so the caller can try a second location; the failure is
     * only reported on stderr.
     */
    private static boolean copyEntry(ZipFile jarFileToSearch, ZipEntry jarLicenseEntry, File target) {
        try {
            IOUtils.copy(jarFileToSearch.getInputStream(jarLicenseEntry), new FileOutputStream(target));
            return true;
        } catch (Exception ex) {
            System.err.println("Cannot extract internal license:" + ex.getMessage());
            return false;
        }
    }

}
