/*
 * Holds a downstream accumulator and a mapping function, in that order; accept hands both, plus
 * the container and the element, to a Collectors helper. Each lambdaFactory$ call builds a new
 * instance with the given pair.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.Function;

final class MappingAccumulator implements BiConsumer {
    private final BiConsumer accumulator;
    private final Function mapper;

    private MappingAccumulator(BiConsumer accumulator, Function mapper) {
        this.accumulator = accumulator;
        this.mapper = mapper;
    }

    @Override
    public void accept(Object container, Object element) {
        Collectors._lambda$mapping$15(accumulator, mapper, container, element);
    }

    public static BiConsumer lambdaFactory$(BiConsumer accumulator, Function mapper) {
        return new MappingAccumulator(accumulator, mapper);
    }
}
