package org.velriren.ee.license.pb.impl;

import libl.org.apache.commons.codec.binary.Base64;

/**
 * Writes licences as JSON: a SignedLicense as its Base64 parts, a License as its terms, null as "null".
 */
public final class LicenseJsonMapper {

    private static final LicenseJsonMapper INSTANCE = new LicenseJsonMapper();

    private LicenseJsonMapper() {
    }

    public static LicenseJsonMapper getInstance() {
        return INSTANCE;
    }

    public String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof SignedLicense) {
            SignedLicense signed = (SignedLicense) value;
            return "{\"license\":" + quote(Base64.encodeBase64String(signed.getLicense())) + ",\"signature\":"
                    + quote(Base64.encodeBase64String(signed.getSignature())) + "}";
        }
        if (value instanceof License) {
            License license = (License) value;
            StringBuilder sb = new StringBuilder("{\"productKey\":").append(quote(license.getProductKey()));
            sb.append(",\"holder\":").append(quote(license.getHolder()));
            sb.append(",\"issuer\":").append(quote(license.getIssuer()));
            sb.append(",\"subject\":").append(quote(license.getSubject()));
            sb.append(",\"issueDate\":").append(license.getIssueDate());
            sb.append(",\"goodAfterDate\":").append(license.getGoodAfterDate());
            sb.append(",\"goodBeforeDate\":").append(license.getGoodBeforeDate());
            sb.append(",\"numberOfLicenses\":").append(license.getNumberOfLicenses());
            sb.append(",\"features\":[");
            String separator = "";
            for (License.Feature feature : license.getFeatures()) {
                sb.append(separator).append("{\"name\":").append(quote(feature.getName()));
                sb.append(",\"goodBeforeDate\":").append(feature.getGoodBeforeDate()).append('}');
                separator = ",";
            }
            return sb.append("]}").toString();
        }
        return quote(String.valueOf(value));
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
