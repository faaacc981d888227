package org.velriren.ee.commons.function;

import java.util.Collection;
import java.util.List;

import org.velriren.ee.commons.Assertions;

/**
 * Utility class for iterables
 */
public class Iterables {

    /**
     * {@link Iterators#get(java.util.Iterator, int)}
     *
     * @param iterable Iterable of elements
     * @param index    position to peek
     * @return element
     * @throws IndexOutOfBoundsException if index is bigger than the number of elements
     */
    public static <T> T get(Iterable<T> iterable, int index) {
        // For a List, negative or too large indexes fail inside List.get. For other collections
        // the size is asserted first. For plain iterables a miss throws from Iterators.get.
        Assertions.notNull(iterable);
        if (iterable instanceof List) {
            return ((List<T>) iterable).get(index);
        }
        if (iterable instanceof Collection) {
            Collection<T> c = (Collection<T>) iterable;
            // Only the upper bound is asserted. A negative index reaches Iterators.get, which
            // consumes every element and then throws.
            Assertions.isTrue(index < c.size(),
                    "[Assertion failed] - index (" + index + ") should be smaller than:" + c.size());
        }
        return Iterators.get(iterable.iterator(), index);
    }

    /**
     * {@link Iterators#filter(java.util.Iterator, Predicate)} for iterables
     */
    public static <T> List<T> filter(Iterable<T> iterable, Predicate<T> filter) {
        return Iterators.filter(iterable.iterator(), filter);
    }

    /**
     * {@link Iterators#first(java.util.Iterator, Predicate)} for iterables
     */
    public static <T> T first(Iterable<T> iterable, Predicate<T> filter) {
        return Iterators.first(iterable.iterator(), filter);
    }


}
