/*
 * Maps each element to a long by passing it to a Collectors helper and returning the value; one
 * shared instance is reused for all elements.
 */
package lib.java8.util.stream;

import lib.java8.util.function.ToLongFunction;

final class CountingMapper implements ToLongFunction {
    private static final CountingMapper instance = new CountingMapper();

    private CountingMapper() {}

    @Override
    public long applyAsLong(Object element) {
        return Collectors._lambda$counting$19(element);
    }

    public static ToLongFunction lambdaFactory$() {
        return instance;
    }
}
