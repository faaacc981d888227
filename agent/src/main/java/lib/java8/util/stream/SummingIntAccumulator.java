/*
 * Folds one element into an int[] running state: accept passes the stored int mapper, the array
 * and the element to a Collectors helper. Each lambdaFactory$ call wraps its mapper.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToIntFunction;

final class SummingIntAccumulator implements BiConsumer {
    private final ToIntFunction mapper;

    private SummingIntAccumulator(ToIntFunction mapper) {
        this.mapper = mapper;
    }

    @Override
    public void accept(Object sum, Object element) {
        Collectors._lambda$summingInt$21(mapper, (int[])sum, element);
    }

    public static BiConsumer lambdaFactory$(ToIntFunction mapper) {
        return new SummingIntAccumulator(mapper);
    }
}
