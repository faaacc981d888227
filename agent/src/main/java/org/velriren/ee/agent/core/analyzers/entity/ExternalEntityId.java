package org.velriren.ee.agent.core.analyzers.entity;

import lib.jregex.Pattern;
import lib.org.slf4j.Logger;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 *
 * Id of an external entity. Specifies the system and public id of an external entity. Loads them using
 * reflection.
 *
 */
public class ExternalEntityId {

    private final static Logger LOGGER = VulnerabilityType.XXE.getLogger();

    private final String systemId;

    private final String publicId;

    boolean unsafe;

    private final static Pattern SCHEME_PATTERN = new Pattern("^[\\\\]*[a-zA-Z]+:.*");

    private final static String[] PARENT_REFS = {"../", "..\\"};

    private final static String[] DIR_SEPARATORS = {"/", "."};

    /**
     * Specifies the system and public id of an external entity. Loads them using reflection.
     *
     * @param entityResolver the object providing the ids.
     */
    public ExternalEntityId(Object entityResolver) {
        // The system id is read and checked first; unsafe stays false when the getter is missing,
        // fails or returns null.
        systemId = invokeStringGetter("getSystemId", entityResolver);

        if (systemId != null) {
            unsafe = isUnsafeSystemId(systemId);
        }

        publicId = invokeStringGetter("getPublicId", entityResolver);
    }

    /**
     * Any failure (no public no-arg method, a non-String result, or the getter throwing) is logged
     * and yields null.
     */
    private String invokeStringGetter(String methodName, Object entityResolver) {
        try {
            return (String) entityResolver.getClass().getMethod(methodName).invoke(entityResolver);
        } catch (Exception e) {
            LOGGER.error("Error while calling method:" + methodName, e);
        }
        return null;
    }

    /**
     * Get the system id.
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Get the public id.
     */
    public String getPublicId() {
        return publicId;
    }

    /**
     * @param external the id to check.
     * @return true if the systemId is unsafe, i.e. not a remote DTD name.
     */
    boolean isUnsafeSystemId(String external) {
        // Only the scheme prefixes are compared in lower case; the separator, parent-reference and
        // pattern checks use the id as given.
        String lowerCase = external.toLowerCase();

        if (lowerCase.startsWith("http:") || lowerCase.startsWith("https:")) {
            if (!lowerCase.endsWith(".dtd")) {
                // remote references must point to a DTD
                return true;
            }
        }

        // other URL schemes are not allowed
        if (startsWithAny(lowerCase, new String[]{"file:", "ftp:", "jar:", "gopher:"})) {
            return true;
        }

        // "/etc/x" and "./x" are unsafe; so is "a/../b.dtd" at the parent-reference check below.
        if (startsWithAny(external, DIR_SEPARATORS)) {
            return true;
        }

        for (int i = 0; i < PARENT_REFS.length; i++) {
            if (external.contains(PARENT_REFS[i])) {
                return true;
            }
        }

        // any other scheme or drive letter prefix
        if (SCHEME_PATTERN.matches(external) && !startsWithAny(lowerCase, new String[]{"http:", "https:"})) {
            return true;
        }

        return false;
    }

    private boolean startsWithAny(String str, String[] list) {
        for (String s : list) {
            if (str.startsWith(s)) {
                return true;
            }
        }
        return false;
    }
}
