/*
 * An iterator over a chain of values where each element is computed from the previous one by
 * advance(); the chain ends at the first null.
 */
package org.velriren.ee.commons.function;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class SimpleIterator<T> implements Iterator<T> {

    public SimpleIterator(T start) {
        this.current = start;
    }

    private T current;

    @Override
    public boolean hasNext() {
        return current != null;
    }

    @Override
    public T next() {
        if (current == null) {
            throw new NoSuchElementException();
        }

        T result = current;
        // advance() runs eagerly, one element ahead of the caller, and a null start gives an empty
        // iterator.
        current = advance(current);

        return result;
    }

    /**
     * To generate next element. Return null to signal end of iteration
     */
    protected abstract T advance(T prev);

}
