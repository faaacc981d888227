/*
 * Recognizes Set-Cookie header names and splits a Set-Cookie value that may hold several
 * comma-joined cookies into Cookie objects.
 */
package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CookieUtil {
    private static final Pattern SET_COOKIE_HEADER_PATTERN = Pattern.compile("^\\bSet-Cookie\\b.*", Pattern.CASE_INSENSITIVE);

    // cut it at ", <token>="
    private static final Pattern COOKIE_SEPARATOR_PATTERN = Pattern.compile(",\\s*[^()<>@,;:\\\\\"\\/\\[\\]?={} \\t\\x00-\\x1F\\x7F]+=(?:[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]+|\"[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]+\")");

    private CookieUtil() {}

    public static boolean isSetCookieHeader(String headerName) {
        // The word boundary after the name means set-cookie matches in any letter case, but
        // Set-Cookie2 does not.
        return SET_COOKIE_HEADER_PATTERN.matcher(headerName).matches();
    }

    public static List<Cookie> parseSetCookieHeader(String value) {
    	int cookieStartPos = 0;
        List<Cookie> list = new ArrayList<Cookie>(2);
        // Splits only where a comma is followed by name=value, so the comma inside Expires=Wed, 21
        // Oct is kept. For example, a=1; Path=/, b=2 yields a=1; Path=/ and then " b=2", since the
        // next piece starts just after the comma.
        Matcher m = COOKIE_SEPARATOR_PATTERN.matcher(value);
        while (m.find()) {
            addCookie(list, value.substring(cookieStartPos, m.start()));
            cookieStartPos = m.start() + 1;
        }
        addCookie(list, value.substring(cookieStartPos));
        return list;
    }

    private static void addCookie(List<Cookie> list, String str) {
        // A piece is dropped when its first ';' segment lacks '='. An empty piece is dropped too,
        // because nextToken throws on it.
        StringTokenizer tokenizer = new StringTokenizer(str, ";");
        try {
            if (tokenizer.nextToken().indexOf('=') == -1) {
                return;
            }
        } catch (NoSuchElementException e) {
            return;
        }

        list.add(new Cookie(str));
    }
}
