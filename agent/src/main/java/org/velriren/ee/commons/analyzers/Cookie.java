/*
 * Holds one raw Set-Cookie header value and answers queries about its name, value, Secure,
 * HttpOnly and SameSite by running regular expressions over that text on each call. The setters
 * rewrite the stored string by appending attribute text or cutting it out, so toString returns the
 * edited header value. The part-wise constructor builds that string and also fixes the value
 * returned by getValue.
 */
package org.velriren.ee.commons.analyzers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps one raw Set-Cookie value. Attribute setters edit that string directly and mark the cookie
 * modified.
 */
public class Cookie {
    public static final String SET_COOKIE_HEADER = "Set-Cookie";
    /**
     * With find(), this captures the text before the first '=' after any leading whitespace, so
     * "id=1; Secure" gives "id".
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("\\s*([^=]+)=");
    /**
     * Optional double quotes around the value are left out of the group, so "id=\"1\"; Secure"
     * gives 1.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("=\"?([\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]+)\"?\\s*(?:;|$)");
    private static final Pattern SAME_SITE_PATTERN = Pattern.compile(";\\s*SameSite=([^;$]+)\\s*(?:;|$)", Pattern.CASE_INSENSITIVE);
    /**
     * The lookahead leaves the following ';' in place, so replaceFirst turns "id=1; SameSite=Lax;
     * Secure" with STRICT into "id=1; SameSite=Strict; Secure".
     */
    private static final Pattern SAME_SITE_REMOVE_PATTERN = Pattern.compile(";\\s*SameSite=[^;$]+\\s*(?=;|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SECURE_REMOVE_PATTERN = Pattern.compile(";\\s*Secure", Pattern.CASE_INSENSITIVE);
    /**
     * Both check patterns run with matches() against the whole string, not find().
     */
    private static final Pattern SECURE_CHECK_PATTERN = Pattern.compile(".+;\\s*Secure\\s*;?.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTTP_ONLY_REMOVE_PATTERN = Pattern.compile(";\\s*HttpOnly", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTTP_ONLY_CHECK_PATTERN = Pattern.compile(".+;\\s*HttpOnly\\s*;?.*", Pattern.CASE_INSENSITIVE);

    private String rawCookie;
    /**
     * Set only through value(); while null, getValue parses rawCookie.
     */
    private String explicitValue;
    private boolean modified;

    public Cookie(String name, String value, boolean secure, boolean httpOnly, SameSitePolicy sameSitePolicy) {
        // ("id", "1", true, false, LAX) gives "id=1; Secure; SameSite=Lax".
        this.rawCookie = name + "=" + value + (secure ? "; Secure" : "") + (httpOnly ? "; HttpOnly" : "") + sameSitePolicy.format();
        // Pinning the value keeps getValue returning exactly the given string, even when
        // VALUE_PATTERN would not match it.
        value(value);
    }

    /**
     * Nothing is parsed here; each getter reads rawCookie again.
     */
    public Cookie(String rawCookie) {
        this.rawCookie = rawCookie;
    }

    public Cookie value(String value) {
        this.explicitValue = value;
        return this;
    }

    public String getName() {
        return matchGroup(NAME_PATTERN);
    }

    public String getValue() {
        // An explicit value overrides the one parsed from rawCookie, and the setters never change
        // it.
        return explicitValue != null ? explicitValue : matchGroup(VALUE_PATTERN);
    }

    public boolean isSecure() {
        // Needs at least one character before the ';', so a leading "Secure" token does not count.
        return SECURE_CHECK_PATTERN.matcher(rawCookie).matches();
    }

    public boolean isHttpOnly() {
        return HTTP_ONLY_CHECK_PATTERN.matcher(rawCookie).matches();
    }

    /**
     * NONE is returned both when the attribute is missing and when its text is neither Strict nor
     * Lax.
     */
    public SameSitePolicy getSameSite() {
        String sameSite = matchGroup(SAME_SITE_PATTERN);
        if (sameSite != null) {
            return SameSitePolicy.parse(sameSite);
        }
        return SameSitePolicy.NONE;
    }

    public boolean isModified() {
        return modified;
    }

    public void setSecure(boolean secure) {
        if (isSecure() != secure) {
            if (secure) {
                // The attribute goes at the end, after any SameSite already present.
                rawCookie += "; Secure";
            } else {
                rawCookie = SECURE_REMOVE_PATTERN.matcher(rawCookie).replaceFirst("");
            }
        }
        // modified is set even when the flag already had the requested value.
        modified = true;
    }

    public void setHttpOnly(boolean httpOnly) {
        if (isHttpOnly() != httpOnly) {
            if (httpOnly) {
                rawCookie += "; HttpOnly";
            } else {
                rawCookie = HTTP_ONLY_REMOVE_PATTERN.matcher(rawCookie).replaceFirst("");
            }
        }
        modified = true;
    }

    public void setSameSite(SameSitePolicy sameSitePolicy) {
        SameSitePolicy currentSameSite = getSameSite();
        // Appended only when no SameSite was found. Moving to NONE replaces the attribute with "",
        // which removes it.
        if (currentSameSite == SameSitePolicy.NONE && sameSitePolicy != SameSitePolicy.NONE) {
            rawCookie += sameSitePolicy.format();
        } else if (currentSameSite != sameSitePolicy) {
            rawCookie = SAME_SITE_REMOVE_PATTERN.matcher(rawCookie).replaceFirst(sameSitePolicy.format());
        }
        modified = true;
    }

    /**
     * Uses the first match only and returns null when there is none, so getName is null for text
     * without '='.
     */
    private String matchGroup(Pattern pattern) {
        Matcher matcher = pattern.matcher(rawCookie);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    @Override
    public String toString() {
        return rawCookie;
    }

    public static enum SameSitePolicy {
        STRICT("Strict"),
        LAX("Lax"),
        NONE(null);

        String attributeValue;

        /**
         * NONE keeps a null attribute value, and format guards it by returning "", so the
         * constructor then adds nothing.
         */
        SameSitePolicy(String attributeValue) {
            this.attributeValue = attributeValue;
        }

        public String format() {
            if (this == NONE) {
                return "";
            }
            return "; SameSite=" + attributeValue;
        }

        /**
         * Case-insensitive. Any other text, null included, maps to NONE.
         */
        public static SameSitePolicy parse(String str) {
            // The call is made on the constant, so a null str gives false instead of throwing.
            if (STRICT.attributeValue.equalsIgnoreCase(str)) {
                return STRICT;
            }
            if (LAX.attributeValue.equalsIgnoreCase(str)) {
                return LAX;
            }
            return NONE;
        }
    }
}
