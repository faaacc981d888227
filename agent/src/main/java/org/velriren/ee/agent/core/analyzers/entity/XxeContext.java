/*
 * Holds the state of one parse, which XxeAnalyzer shares across hook callbacks: the source text,
 * offsets of entity declarations, unsafe external entities, and a flag set once ranges have been
 * scanned. Parse-end handling checks that flag so the source is not scanned twice. Both lists are
 * created once and returned directly, so callers add to them in place; the unmarshaller path does
 * this through getRanges().
 */
package org.velriren.ee.agent.core.analyzers.entity;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.Range;

public class XxeContext {

	protected long startTime;
	protected String source;
	private final List<Range> ranges = new ArrayList<>();
	private final List<ExternalEntityId> entities = new ArrayList<>();
	private boolean finished = false;

	public XxeContext() {
		// Records the creation time in milliseconds.
		startTime = System.currentTimeMillis();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void addRange(Range range) {
		ranges.add(range);
	}

	public List<Range> getRanges() {
		return ranges;
	}

	public void addEntity(ExternalEntityId entity) {
		entities.add(entity);
	}

	public List<ExternalEntityId> getEntities() {
		return entities;
	}

	public boolean isFinished() {
		return finished;
	}

	public void markFinished() {
		this.finished = true;
	}
}
