/*
 * Folds one element into a double[] running state: accept passes the stored double mapper, the
 * array and the element to a Collectors helper. Each lambdaFactory$ call wraps its mapper in a new
 * instance.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToDoubleFunction;

final class SummingDoubleAccumulator implements BiConsumer {
    private final ToDoubleFunction mapper;

    private SummingDoubleAccumulator(ToDoubleFunction mapper) {
        this.mapper = mapper;
    }

    @Override
    public void accept(Object sum, Object element) {
        Collectors._lambda$summingDouble$29(mapper, (double[])sum, element);
    }

    public static BiConsumer lambdaFactory$(ToDoubleFunction mapper) {
        return new SummingDoubleAccumulator(mapper);
    }
}
