/*
 * A plain bean pairing a name with a list of Range values. The setter stores the given list
 * reference as is.
 */
package org.velriren.ee.agent.core.analyzers.entity;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.Range;

public class TaintedRanges {

	private String name;
	private List<Range> ranges;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Range> getRanges() {
		return ranges;
	}

	public void setRanges(List<Range> ranges) {
		this.ranges = ranges;
	}
}
