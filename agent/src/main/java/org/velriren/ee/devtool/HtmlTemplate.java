package org.velriren.ee.devtool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A page or fragment of the devtool with named variables and optional blocks.
 * <ul>
 * <li>{@code {{name}}} is replaced with the value given to {@link #set}, or with nothing when none
 * was given. Values are written as they are: callers escape them.</li>
 * <li>{@code {{#name}}...{{/name}}} is kept only when {@link #enable} was called with that name;
 * otherwise it is dropped with its content. {@link #enableVariant} enables the block
 * {@code name:variant}. Blocks may nest.</li>
 * </ul>
 * Values are not scanned again, so a value holding {@code {{...}}} is written as text.
 */
public class HtmlTemplate {

    private static final String OPEN = "{{";
    private static final String CLOSE = "}}";

    private final String text;
    private final Map<String, String> values = new HashMap<String, String>();
    private final Set<String> enabled = new HashSet<String>();

    public HtmlTemplate(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No template text");
        }
        this.text = text;
    }

    public void set(String name, Object value) {
        values.put(name, value == null ? "" : value.toString());
    }

    public void enable(String block) {
        enabled.add(block);
    }

    public void enableVariant(String block, String variant) {
        if (variant != null) {
            enable(block + ":" + variant);
        }
    }

    public boolean hasVariable(String name) {
        return text.contains(OPEN + name + CLOSE);
    }

    /**
     * The same template text with no values set and no block enabled, to render one more item.
     */
    public HtmlTemplate copy() {
        return new HtmlTemplate(text);
    }

    public String render() {
        StringBuilder out = new StringBuilder(text.length() + 256);
        render(0, text.length(), out);
        return out.toString();
    }

    private void render(int from, int to, StringBuilder out) {
        int pos = from;
        while (pos < to) {
            int open = text.indexOf(OPEN, pos);
            int close = open < 0 ? -1 : text.indexOf(CLOSE, open + OPEN.length());
            if (open < 0 || close < 0 || close + CLOSE.length() > to) {
                out.append(text, pos, to);
                return;
            }
            out.append(text, pos, open);
            String tag = text.substring(open + OPEN.length(), close);
            int after = close + CLOSE.length();
            if (tag.startsWith("#")) {
                String block = tag.substring(1);
                int end = findBlockEnd(block, after, to);
                if (end < 0) {
                    // An unclosed block runs to the end of the text
                    end = to;
                }
                if (enabled.contains(block)) {
                    render(after, end, out);
                }
                String endTag = OPEN + "/" + block + CLOSE;
                pos = end == to ? to : end + endTag.length();
            } else if (tag.startsWith("/")) {
                // A stray block end is dropped
                pos = after;
            } else {
                String value = values.get(tag);
                if (value != null) {
                    out.append(value);
                }
                pos = after;
            }
        }
    }

    /**
     * Position of the end tag of the block whose content starts at from, skipping nested blocks of
     * the same name; -1 when there is none before to.
     */
    private int findBlockEnd(String block, int from, int to) {
        String startTag = OPEN + "#" + block + CLOSE;
        String endTag = OPEN + "/" + block + CLOSE;
        int depth = 1;
        int pos = from;
        while (pos < to) {
            int end = text.indexOf(endTag, pos);
            if (end < 0 || end + endTag.length() > to) {
                return -1;
            }
            int start = text.indexOf(startTag, pos);
            if (start >= 0 && start < end) {
                depth++;
                pos = start + startTag.length();
            } else {
                depth--;
                if (depth == 0) {
                    return end;
                }
                pos = end + endTag.length();
            }
        }
        return -1;
    }
}
