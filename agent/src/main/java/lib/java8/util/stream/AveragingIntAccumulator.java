/*
 * Folds one element into a long[] running state: accept passes the stored int mapper, the array
 * and the element to a Collectors helper. Each lambdaFactory$ call wraps its mapper in a new
 * instance.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToIntFunction;

final class AveragingIntAccumulator implements BiConsumer {
    private final ToIntFunction mapper;

    private AveragingIntAccumulator(ToIntFunction mapper) {
        this.mapper = mapper;
    }

    @Override
    public void accept(Object sum, Object element) {
        Collectors._lambda$averagingInt$33(mapper, (long[])sum, element);
    }

    public static BiConsumer lambdaFactory$(ToIntFunction mapper) {
        return new AveragingIntAccumulator(mapper);
    }
}
