/*
 * Holds a mapping function and a downstream accumulator; accept hands both, together with the
 * container and the element, to a Collectors helper that does the work. Each lambdaFactory$ call
 * builds a new instance for its pair.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.Function;

final class FlatMappingAccumulator implements BiConsumer {
    private final Function mapper;
    private final BiConsumer accumulator;

    private FlatMappingAccumulator(Function mapper, BiConsumer accumulator) {
        this.mapper = mapper;
        this.accumulator = accumulator;
    }

    @Override
    public void accept(Object container, Object element) {
        Collectors._lambda$flatMapping$17(mapper, accumulator, container, element);
    }

    public static BiConsumer lambdaFactory$(Function mapper, BiConsumer accumulator) {
        return new FlatMappingAccumulator(mapper, accumulator);
    }
}
