package org.velriren.ee.agent.core.analyzers.http.headers;

import java.util.HashSet;
import java.util.Set;

import org.velriren.ee.commons.StringUtils;

/**
 * Accumulator state for caching instructions. Satisfied once both Cache-Control: no-cache and Cache-Control: no-store have been seen, in
 * headers or META tags.
 */
public class CacheControlChecker implements AnalysisState {

    /**
     * CachingInstruction does not override equals or hashCode, so every added instance is kept,
     * even with equal fields, and toString lists the entries in hash-set order, not insertion
     * order.
     */
    Set<CachingInstruction> entries = new HashSet<CachingInstruction>();

    boolean noStoreSeen;

    boolean noCacheSeen;

    private static final String EXPIRES_HEADER = "expires";

    private static final String PRAGMA_HEADER = "pragma";

    private static final String CACHE_CONTROL_HEADER = "cache-control";

    private static final String NO_CACHE = "no-cache";

    private static final String NO_STORE = "no-store";

    private static final String HEADER_TYPE = "Header";

    static final String META_TAG_TYPE = "META tag";

    /**
     * Date and int Expires values are stored as their decimal text. Unlike recordHeader, these two
     * methods keep recording after both directives have been seen.
     */
    public void recordDateHeader(String name, long value) {
        String lowerName = name.toLowerCase();
        if (EXPIRES_HEADER.equals(lowerName)) {
            addExpiresEntry(name, String.valueOf(value));
        }
    }

    public void recordHeader(String name, String value) {
        // Once both flags are set, later headers are ignored, so getValue shows only the
        // instructions recorded up to that point.
        if (isSatisfied()) {
            // Both directives have already been seen
            return;
        }

        // Header names are compared in lower case, while directive values below are matched
        // case-sensitively as substrings.
        String lowerName = name.toLowerCase();
        if (EXPIRES_HEADER.equals(lowerName)) {
            addExpiresEntry(name, value);
        } else if (PRAGMA_HEADER.equals(lowerName)) {
            addPragmaEntry(value);
        } else if (CACHE_CONTROL_HEADER.equals(lowerName)) {
            addCacheControlEntries(value);
        }
    }

    public void recordIntHeader(String name, int value) {
        if (EXPIRES_HEADER.equals(name.toLowerCase())) {
            addExpiresEntry(name, String.valueOf(value));
        }
    }

    protected void recordMetaTag(String metaContent, String metaName, String pageContent) {
        if (CACHE_CONTROL_HEADER.equalsIgnoreCase(metaName)) {
            boolean containsNoCache = pageContent.contains(NO_CACHE);
            boolean containsNoStore = pageContent.contains(NO_STORE);
            if (!containsNoCache && !containsNoStore) {
                return;
            }
            // Record the tag only the first time a directive is seen on its own
            if (!(containsNoCache && containsNoStore)) {

                if (containsNoCache && !noCacheSeen) {
                    addEntry(META_TAG_TYPE, CACHE_CONTROL_HEADER, metaContent);
                } else if (containsNoStore && !noStoreSeen) {
                    addEntry(META_TAG_TYPE, CACHE_CONTROL_HEADER, metaContent);
                }
            }
            noCacheSeen = noCacheSeen || containsNoCache;
            noStoreSeen = noStoreSeen || containsNoStore;
        } else if (PRAGMA_HEADER.equalsIgnoreCase(metaName)) {
            if (pageContent.contains(NO_CACHE) || pageContent.contains(NO_STORE)) {
                CachingInstruction instruction = new CachingInstruction();
                instruction.type = META_TAG_TYPE;
                instruction.name = PRAGMA_HEADER;
                instruction.value = metaContent;
                entries.add(instruction);
            }
        } else if (EXPIRES_HEADER.equalsIgnoreCase(metaName)) {
            CachingInstruction instruction = new CachingInstruction();
            instruction.type = META_TAG_TYPE;
            instruction.name = EXPIRES_HEADER;
            instruction.value = metaContent;
            entries.add(instruction);
        }
    }

    private void addEntry(String type, String name, String value) {
        CachingInstruction instruction = new CachingInstruction();
        instruction.type = type;
        instruction.value = StringUtils.snippet(value, 100);
        instruction.name = name;
        entries.add(instruction);

    }

    @Override
    public boolean isSatisfied() {
        return noCacheSeen && noStoreSeen;
    }

    @Override
    public String getValue() {
        // Null means that no caching instruction was recorded at all.
        return entries.isEmpty() ? null : entries.toString();
    }

    private void addExpiresEntry(String name, String value) {
        CachingInstruction instruction = new CachingInstruction();
        instruction.type = HEADER_TYPE;
        instruction.value = value;
        instruction.name = EXPIRES_HEADER;

        entries.add(instruction);
    }

    private void addCacheControlEntries(String value) {
        if (!StringUtils.hasLength(value)) {
            return;
        }

        // "no-store, no-cache" sets both flags and adds two entries. "no-store" alone adds one
        // entry through addEntry plus a second, raw entry from the else branch, because no-cache
        // is absent. "max-age=0" adds only the raw entry. Null or empty values add nothing.
        if (value.contains(NO_STORE)) {
            noStoreSeen = true;
            addEntry(HEADER_TYPE, CACHE_CONTROL_HEADER, value);
        }
        if (value.contains(NO_CACHE)) {
            noCacheSeen = true;
            addEntry(HEADER_TYPE, CACHE_CONTROL_HEADER, value);
        } else {
            CachingInstruction instruction = new CachingInstruction();
            instruction.type = HEADER_TYPE;
            instruction.value = value;
            instruction.name = CACHE_CONTROL_HEADER;
            entries.add(instruction);
        }
    }

    private void addPragmaEntry(String value) {
        CachingInstruction instruction = new CachingInstruction();
        instruction.type = HEADER_TYPE;
        instruction.value = value;
        instruction.name = PRAGMA_HEADER;
        entries.add(instruction);
    }
}
