/*
 * Computes CRC32 checksums over strings or byte arrays. Strings are encoded as UTF-8, with the
 * platform charset as a fallback. Parts that StringUtils.hasText rejects are skipped, and parts
 * are joined with no separator, so ("ab", "c") and ("a", "bc") give the same value.
 */
package org.velriren.ee.commons;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

import org.velriren.ee.commons.threat.VulnerabilityType;

public class Checksums {

    public static long checksum(final VulnerabilityType vulnerabilityType, final String... parts) {
        final CRC32 crc = new CRC32();
        // The type's bytes go in first, so the same parts under different types feed the CRC
        // different input.
        crc.update(vulnerabilityType.asBytes());
        for (int i = 0; i < parts.length; i += 1) {
            if (StringUtils.hasText(parts[i])) {
                try {
                    crc.update(parts[i].getBytes("UTF-8"));
                } catch (final UnsupportedEncodingException e) {
                    crc.update(parts[i].getBytes());
                }
            }
        }
        return crc.getValue();
    }


    public static long checksum(final String... parts) {
        final CRC32 crc = new CRC32();
        for (int i = 0; i < parts.length; i += 1) {
            if (StringUtils.hasText(parts[i])) {
                try {
                    crc.update(parts[i].getBytes("UTF-8"));
                } catch (final UnsupportedEncodingException e) {
                    crc.update(parts[i].getBytes());
                }
            }
        }
        return crc.getValue();
    }


    public static long updateChecksum(final CRC32 crc, final byte[]... bytes) {
        // Resetting first makes the result depend only on these arrays, not on earlier updates to
        // the caller's CRC32.
        crc.reset();
        for (int i = 0; i < bytes.length; i += 1) {
            crc.update(bytes[i]);
        }
        return crc.getValue();
    }
}
