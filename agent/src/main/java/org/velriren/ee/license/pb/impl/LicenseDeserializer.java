package org.velriren.ee.license.pb.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import libl.org.apache.commons.codec.binary.Base64;

/**
 * Reads a SignedLicense from its stored form: UTF-8 properties text with the Base64 entries "license" and "signature".
 */
public class LicenseDeserializer {

    static final String LICENSE_KEY = "license";

    static final String SIGNATURE_KEY = "signature";

    /**
     * Throws IllegalArgumentException for another type or for bytes that are not a signed licence.
     */
    public <T> T deserialize(Class<T> type, byte[] bytes) {
        if (type != SignedLicense.class) {
            throw new IllegalArgumentException("Cannot deserialize " + type.getName());
        }
        Properties entries = new Properties();
        try {
            entries.load(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable signed license", e);
        }
        String license = entries.getProperty(LICENSE_KEY);
        String signature = entries.getProperty(SIGNATURE_KEY);
        if (license == null || signature == null) {
            throw new IllegalArgumentException("A signed license needs the entries " + LICENSE_KEY + " and " + SIGNATURE_KEY);
        }
        return type.cast(new SignedLicense(Base64.decodeBase64(license.trim()), Base64.decodeBase64(signature.trim())));
    }
}
