package com.prirarex.vulnerabilities.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import libv.com.github.packageurl.MalformedPackageURLException;

import com.prirarex.vulnerabilities.core.dependency.dependency.Confidence;
import com.prirarex.vulnerabilities.core.dependency.dependency.Dependency;
import com.prirarex.vulnerabilities.core.dependency.dependency.naming.Identifier;
import com.prirarex.vulnerabilities.core.dependency.dependency.naming.PurlIdentifier;

/**
 * Reads the coordinates of an identifier, written either as a package URL ("pkg:maven/g/a@v") or as
 * "g:a:v" (the form ArtifactInfo makes, where the version may itself hold ':', e.g.
 * "oracle:jdk:1.8.0:update_292").
 */
public class IdentifierParser {

    private IdentifierParser() {
    }

    public static class ParsedIdentifier {
        public String type;
        public String namespace;
        public String name;
        public String version;
        /** The text parsed. */
        final String value;

        ParsedIdentifier(String value) {
            this.value = value;
        }

        public boolean isValid() {
            return namespace != null && namespace.length() > 0 && name != null && name.length() > 0
                    && version != null && version.length() > 0;
        }

        /**
         * @return "namespace:name:version", which {@link IdentifierParser#parse(String)} reads back; the
         *         parsed text when the identifier is not valid
         */
        public String getValue() {
            return isValid() ? namespace + ":" + name + ":" + version : value;
        }
    }

    public static ParsedIdentifier parse(Identifier identifier) {
        return parse(identifier.getValue());
    }

    public static ParsedIdentifier parse(String value) {
        ParsedIdentifier result = new ParsedIdentifier(value);
        if (value == null) {
            return result;
        }
        if (value.startsWith("pkg:")) {
            String rest = value.substring(4);
            int cut = indexOfAny(rest, "?#");
            if (cut != -1) {
                rest = rest.substring(0, cut);
            }
            int at = rest.lastIndexOf('@');
            if (at != -1) {
                result.version = decode(rest.substring(at + 1));
                rest = rest.substring(0, at);
            }
            int firstSlash = rest.indexOf('/');
            int lastSlash = rest.lastIndexOf('/');
            if (firstSlash == -1) {
                return result;
            }
            result.type = rest.substring(0, firstSlash).toLowerCase();
            result.name = decode(rest.substring(lastSlash + 1));
            if (lastSlash > firstSlash) {
                result.namespace = decode(rest.substring(firstSlash + 1, lastSlash));
            }
        } else if (!value.startsWith("cpe:")) {
            String[] parts = value.split(":", 3);
            if (parts.length == 3) {
                result.type = "maven";
                result.namespace = parts[0];
                result.name = parts[1];
                result.version = parts[2];
            }
        }
        return result;
    }

    /**
     * Adds a package URL identifier to the dependency; coordinates that make no valid package URL are
     * skipped.
     */
    public static void addIdentifier(Dependency dependency, String type, String namespace, String name,
            String version, Confidence confidence) {
        try {
            dependency.addSoftwareIdentifier(new PurlIdentifier(type, namespace, name, version, confidence));
        } catch (MalformedPackageURLException e) {
            // not a valid package URL: no identifier
        }
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
