/*
 * Iterates an existing StackTraceElement array from a start index up to a limit clamped to the
 * array length.
 */
package org.velriren.ee.agent.core.analyzers.stack;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class StackTraceIterator implements Iterator {

	private final StackTraceElement[] elements;
	int index, limit;

	public StackTraceIterator(StackTraceElement[] elements, int startIndex, int limit) {
		this.elements = elements;
		// startIndex is not checked, so it must not be negative. For example, length 3, start 2
		// and limit 10 yield one element.
		this.index = startIndex;
		this.limit = Math.min(elements.length, limit);
	}

	@Override
	public boolean hasNext() {
		return index < limit;
	}

	public StackTraceElement nextElement() {
		if (index >= limit)
			throw new NoSuchElementException();
		return elements[index++];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object next() {
		return nextElement();
	}
}
