/*
 * Each subclass tries one location and calls next.findLicense() when it finds nothing, so the
 * order built with setNext sets the search priority. Shared helpers build a file-based checker
 * with the license extension, and log debug output only when the trace property is true.
 */
package org.velriren.ee.license.locator;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.license.pb.impl.LicenseClient;
import org.velriren.ee.license.pb.impl.SignedLicense;

/**
 * Link of a chain of license lookups; each finder delegates to the next one when it finds nothing.
 */
public abstract class LicenseFinder {

    private static final String DEFAULT_EXTENSION = ".hdiv";

    protected static final String LICENSE_NAME = "license";
    protected static final String CONFIG_DIR_PROPERTY = "hdiv.config.dir";
    protected static final String TRACE_PROPERTY = "trace.license.information";

    protected static final Logger LOG = LoggerFactory.getLogger(LicenseFinder.class);

    /**
     * Null ends the chain; the last finder then returns its own result, which may be null.
     */
    LicenseFinder next = null;


    public void setNext(LicenseFinder next) {
        this.next = next;
    }

    public abstract SignedLicense findLicense();

    protected static LicenseClient createChecker() {
        LicenseClient checker = new LicenseClient();
        checker.setLoadFromClasspath(false);
        checker.setExtension(DEFAULT_EXTENSION);
        return checker;
    }

    protected void logDebug(String msg) {
        if (Boolean.getBoolean(TRACE_PROPERTY)) {
            LOG.debug(msg);
        }
    }

}
