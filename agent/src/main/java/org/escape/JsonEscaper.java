package org.escape;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * JSON string escaping with the same output as commons-text escapeJson; the result is registered
 * in the current TaintedObjects with the input's ranges moved to where those characters ended up.
 */
public class JsonEscaper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String escapeJson(String input) {
        if (input == null) {
            return null;
        }
        final int length = input.length();
        final StringBuilder out = new StringBuilder(length + 16);
        // outStart[i] is where input char i starts in the output; outStart[length] is the end.
        final int[] outStart = new int[length + 1];
        for (int i = 0; i < length; i++) {
            outStart[i] = out.length();
            escape(input.charAt(i), out);
        }
        outStart[length] = out.length();
        final String escaped = out.toString();

        final TaintedObjects to = ContextHolder.getTaintedObjects();
        final TaintedObject tainted = to != null ? to.get(input) : null;
        if (tainted != null) {
            final List<Range> mapped = new ArrayList<Range>();
            for (Range r : (List<Range>) tainted.getRanges()) {
                final int start = Math.max(0, Math.min(r.getStart(), length));
                final int end = Math.max(start, Math.min(r.getEnd(), length));
                mapped.add(new Range(outStart[start], outStart[end]));
            }
            to.taintIfInputIsTainted(tainted, escaped, true, mapped.toArray(new Range[mapped.size()]));
        }
        return escaped;
    }

    private static void escape(char c, StringBuilder out) {
        switch (c) {
            case '"':
                out.append("\\\"");
                return;
            case '\\':
                out.append("\\\\");
                return;
            case '/':
                out.append("\\/");
                return;
            case '\b':
                out.append("\\b");
                return;
            case '\n':
                out.append("\\n");
                return;
            case '\t':
                out.append("\\t");
                return;
            case '\f':
                out.append("\\f");
                return;
            case '\r':
                out.append("\\r");
                return;
            default:
                if (c < 32 || c >= 0x7f) {
                    // Surrogates are escaped one UTF-16 unit at a time, which gives the pair.
                    out.append("\\u").append(HEX[(c >> 12) & 15]).append(HEX[(c >> 8) & 15])
                            .append(HEX[(c >> 4) & 15]).append(HEX[c & 15]);
                } else {
                    out.append(c);
                }
        }
    }
}
