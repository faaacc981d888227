/*
 * Folds one element into a long[] running state: accept passes the stored long mapper, the array
 * and the element to a Collectors helper. Each lambdaFactory$ call wraps its mapper in a new
 * instance.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToLongFunction;

final class AveragingLongAccumulator implements BiConsumer {
    private final ToLongFunction mapper;

    private AveragingLongAccumulator(ToLongFunction mapper) {
        this.mapper = mapper;
    }

    @Override
    public void accept(Object sum, Object element) {
        Collectors._lambda$averagingLong$37(mapper, (long[])sum, element);
    }

    public static BiConsumer lambdaFactory$(ToLongFunction mapper) {
        return new AveragingLongAccumulator(mapper);
    }
}
