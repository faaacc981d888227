package org.velriren.ee.commons.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for iterators
 */
public class Iterators {

    /**
     * Return element in given position
     *
     * @param iterator iterator to consume
     * @param position element
     * @return element
     * @throws IndexOutOfBoundsException if position is bigger than the number of elements that has {@link Iterator#next()} element
     */
    public static <T> T get(Iterator<T> iterator, int position) {
        // Consumes position + 1 elements on a hit. For example, position 5 over 3 elements throws
        // with "remained (3)", and the iterator is exhausted.
        int index = 0;
        while (iterator.hasNext()) {
            final T next = iterator.next();
            if (index++ == position) {
                return next;
            }
        }
        throw new IndexOutOfBoundsException("position (" + position + ") must be less than the number of elements " +
                "that remained (" + index + ")");
    }

    /**
     * Filter elements
     *
     * @param iterator iterator to consume
     * @param filter   predicate the returned elements match
     * @return list of filtered elements
     */
    public static <T> List<T> filter(Iterator<T> iterator, Predicate<T> filter) {
        // Consumes the whole iterator and keeps the original order. Returns an empty list when
        // nothing matches.
        List<T> result = new ArrayList<T>();
        while (iterator.hasNext()) {
            final T next = iterator.next();
            if (filter.test(next)) {
                result.add(next);
            }
        }
        return result;
    }

    /**
     * Find first element that match given predicate
     *
     * @param iterator iterator to consume
     * @param filter   predicate the returned element matches
     * @return element, or null if none matches
     */
    public static <T> T first(Iterator<T> iterator, Predicate<T> filter) {
        // Stops right after the first match and leaves the rest unread. A null return is ambiguous
        // when elements themselves can be null.
        while (iterator.hasNext()) {
            final T next = iterator.next();
            if (filter.test(next)) {
                return next;
            }
        }
        return null;
    }


}
