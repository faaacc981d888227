package org.velriren.ee.commons;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Sets of prefixes for checking efficiently whether a string starts with one of them.
 */
public class PrefixSets {


    public static PrefixSet create(final char separator) {
    	return new PrefixSet(separator);
    }


    public static class PrefixSet {

        private final TreeSet<String> prefixes = new TreeSet<String>();
        private final char separator;


        public PrefixSet(final char separator) {
            this.separator = separator;
        }


        /**
         * Stored prefixes not above the string in sort order are tested, greatest first, e.g. with
         * "/a/" stored, "/a/b" matches and "/ab" does not.
         */
        public boolean hasPrefix(final String string) {
            String prefix = prefixes.floor(string);
            while (prefix != null && !string.startsWith(prefix)) {
                prefix = prefixes.lower(prefix);
            }
            return prefix != null;
        }


        /**
         * Trims the prefix, uses "/" for a null or blank one and makes it end with the separator.
         */
        private String normalize(final String prefix) {
            String str;

            if (prefix == null || (str = prefix.trim()).isEmpty()) {
                str = "/";
            }
            // Ending with the separator keeps "app/" from matching "application"; e.g. " app "
            // becomes "app/" with '/'.
            if (str.charAt(str.length() - 1) != separator) {
                str = str + separator;
            }

            return str;
        }


        /**
         * The prefix is only added if the set does not already have a containing prefix.
         */
        public void add(final String prefix) {
            // A prefix already covered by a stored one is dropped, but a shorter prefix added
            // later is kept beside the longer ones.
            if (!hasPrefix(normalize(prefix))) {
                prefixes.add(normalize(prefix));
            }
        }


        public void addAll(final Collection<String> prefixes) {
            for (final String prefix : prefixes) {
                add(prefix);
            }
        }
    }
}
