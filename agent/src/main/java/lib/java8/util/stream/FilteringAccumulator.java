/*
 * Holds a predicate and a downstream accumulator; accept hands both, together with the container
 * and the element, to a Collectors helper that does the work. Each lambdaFactory$ call builds a
 * new instance for its pair.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.Predicate;

final class FilteringAccumulator implements BiConsumer {
    private final Predicate filter;
    private final BiConsumer accumulator;

    private FilteringAccumulator(Predicate filter, BiConsumer accumulator) {
        this.filter = filter;
        this.accumulator = accumulator;
    }

    @Override
    public void accept(Object container, Object element) {
        Collectors._lambda$filtering$18(filter, accumulator, container, element);
    }

    public static BiConsumer lambdaFactory$(Predicate filter, BiConsumer accumulator) {
        return new FilteringAccumulator(filter, accumulator);
    }
}
