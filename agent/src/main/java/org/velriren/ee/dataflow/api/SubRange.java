/*
 * Maps ranges of a source value into a copy's coordinates: each overlapping range is clipped to
 * [a, b], made relative to a and shifted by offset.
 */
package org.velriren.ee.dataflow.api;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.app.services.HealthReportBuilder;

/**
 * Range with offset is used during copy processes
 *
 */
public class SubRange extends Range {

    /**
     * True until the first bad range has been printed, so the console message appears once per JVM
     * while a health report is dumped every time.
     */
    private static boolean errorReported = true;

    // Used as offset range to sum for tainted object.
    final int offset;

    public SubRange(final int a, final int b, final int offset) {
        super(a, b);
        this.offset = offset;
    }

    /**
     * True when a lies within [c, d], b lies within [c, d], or [c, d] sits fully inside [a, b].
     */
    private boolean overlaps(final int c, final int d) {
        return c <= this.a && this.a <= d || d >= this.b && this.b >= c || this.a <= c && this.b >= d;
    }

    public List<Range> mergeAndAdd(final List<Range> result, final List<Range> ranges) {
        for (int i = 0, l = ranges.size(); i < l; ++i) {
            final Range range = ranges.get(i);
            int c = range.getStart();
            int d = range.getEnd();

            if (!this.overlaps(c, d)) {
                continue;
            }

            // Example with a=5, b=10, offset=100 and an input range 3..7: c = max(3,5)-5 = 0, d =
            // min(7,10)-5 = 2, which is added as Range(100, 102).
            c = Math.max(c, this.a) - this.a;
            d = Math.min(d, this.b) - this.a;

            if (d >= 0) {
                if (d < c) {
                    // Print to the console only once, always report
                    if (errorReported) {
                        System.out.println("SubRangeError: Invalid offsets: range:" + range + " subRange:" + this + " start:" + c + " end:" + d);
                        errorReported = false;
                    }
                    HealthReportBuilder.create()
                            .description("SubRangeError")
                            .detail("Invalid offsets: range:" + range + " subRange:" + this + " start:" + c + " end:" + d)
                            .exception(new Exception())
                            .dump();
                } else {
                    // TODO Optimize to avoid multiple allocations
                    result.add(new Range(this.offset + c, this.offset + d));
                }
            }
        }
        // The caller's list is appended to and returned, so the same list can collect results from
        // several sub-ranges.
        return result;
    }
}
