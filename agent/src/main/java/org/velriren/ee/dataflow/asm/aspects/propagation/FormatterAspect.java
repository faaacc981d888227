package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.util.Formatter;
import java.util.Locale;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.SubRange;

/**
 * Formatter.format: a tainted format string is reported as FORMAT_STRING, and the text appended to
 * a CharSequence destination takes the taint of the format and arguments, as String.format does.
 */
public class FormatterAspect extends CharSequenceTools {

    public static Formatter format(Formatter formatter, String format, Object... args) {
        return format(formatter, null, false, format, args);
    }

    public static Formatter format(Formatter formatter, Locale locale, String format, Object... args) {
        return format(formatter, locale, true, format, args);
    }

    private static Formatter format(Formatter formatter, Locale locale, boolean withLocale, String format, Object[] args) {
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to == null) {
            return withLocale ? formatter.format(locale, format, args) : formatter.format(format, args);
        }
        if (to.contains(format)) {
            // Reported before formatting, so a bad pattern that throws is still reported.
            sampleCallback(VulnerabilityType.FORMAT_STRING, format);
        }
        final Appendable out = formatter.out();
        final int start = out instanceof CharSequence ? ((CharSequence) out).length() : -1;
        final Formatter result = withLocale ? formatter.format(locale, format, args) : formatter.format(format, args);
        if (start >= 0) {
            final CharSequence dest = (CharSequence) out;
            if (dest.length() > start) {
                // The appended part is tainted on its own (as String.format would), then its ranges
                // are moved to where it sits in the destination.
                final String piece = taintFromObjects(to, dest.subSequence(start, dest.length()).toString(), format, args);
                final TaintedObject<?> pieceTaint = to.get(piece);
                if (pieceTaint != null) {
                    taintFromTaintedObject(to, dest, pieceTaint, new Range[] {new SubRange(0, piece.length(), start)});
                }
            }
        }
        return result;
    }
}
