package org.velriren.ee.license.pb.impl.encoding;

import libl.org.apache.commons.codec.binary.Base64;
import libl.org.apache.commons.codec.binary.StringUtils;

/**
 * Encodes a licence-check property value as URL-safe Base64 of its UTF-8 bytes, so it travels in a query string.
 */
public final class PropertyEncoder {

    private PropertyEncoder() {
    }

    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeBase64URLSafeString(StringUtils.getBytesUtf8(value));
    }
}
