package org.velriren.ee.commons.agent.services.dataflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Tainted terms located in a text (see {@link TaintedUtils#parse}): the matched text of each term and
 * its range in that text, in the same order.
 */
public class TaintedAdapter {

    protected List<String> taintedIds = new ArrayList<String>();

    protected List<Range> taintedRanges = new ArrayList<Range>();

    /**
     * @return the ranges of the located terms; callers may remove the ones they consume
     */
    public List<Range> getRanges() {
        return taintedRanges;
    }

    /**
     * @return the located terms as they appear in the text
     */
    public List<String> getSRanges() {
        return taintedIds;
    }

    /**
     * Marks the located terms in the given text, which must be the text they were located in.
     */
    public String formatOutput(String value) {
        return TaintedUtils.formatTainted(value, taintedRanges);
    }
}
