package org.velriren.ee.commons.agent.services.dataflow;

/**
 * A tainted span [start, end) of a value's text. Mutable: callers shift and cut ranges in place.
 */
public class Range {

    /**
     * Taint whose character positions are not known: it covers the whole text.
     */
    public static final Range UNKNOWN = new Range(0, Integer.MAX_VALUE);

    protected int a;

    protected int b;

    public Range(final int start, final int end) {
        this.a = start;
        this.b = end;
    }

    public int getStart() {
        return a;
    }

    public void setStart(final int start) {
        this.a = start;
    }

    public int getEnd() {
        return b;
    }

    public void setEnd(final int end) {
        this.b = end;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Range)) {
            return false;
        }
        final Range other = (Range) obj;
        return a == other.a && b == other.b;
    }

    @Override
    public int hashCode() {
        return 31 * a + b;
    }

    @Override
    public String toString() {
        return "[" + a + "," + b + "]";
    }
}
