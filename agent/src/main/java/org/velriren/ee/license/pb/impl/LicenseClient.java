package org.velriren.ee.license.pb.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import libl.org.apache.commons.io.IOUtils;
import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

/**
 * Loads a SignedLicense from the file, or the classpath resource, named name + extension.
 */
public class LicenseClient {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseClient.class);

    private boolean loadFromClasspath = false;

    private String extension = "";

    public void setLoadFromClasspath(boolean loadFromClasspath) {
        this.loadFromClasspath = loadFromClasspath;
    }

    public void setExtension(String extension) {
        this.extension = extension == null ? "" : extension;
    }

    /**
     * Returns null when the licence is absent or cannot be read.
     */
    public SignedLicense loadLicense(String name) {
        String fileName = name + extension;
        InputStream in = null;
        try {
            in = loadFromClasspath ? openResource(fileName) : openFile(fileName);
            if (in == null) {
                return null;
            }
            return new LicenseDeserializer().deserialize(SignedLicense.class, IOUtils.toByteArray(in));
        } catch (Exception e) {
            LOG.warn("Cannot read the license " + fileName + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    private static InputStream openResource(String name) {
        ClassLoader loader = LicenseClient.class.getClassLoader();
        return loader == null ? ClassLoader.getSystemResourceAsStream(name) : loader.getResourceAsStream(name);
    }

    private static InputStream openFile(String name) throws IOException {
        File file = new File(name);
        return file.isFile() ? new FileInputStream(file) : null;
    }
}
