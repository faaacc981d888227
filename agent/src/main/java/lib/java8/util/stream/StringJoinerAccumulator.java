/*
 * Adds each value to the StringJoiner state through its add method; the value is cast to
 * CharSequence, so other types throw ClassCastException.
 */
package lib.java8.util.stream;

import lib.java8.util.StringJoiner;
import lib.java8.util.function.BiConsumer;

final class StringJoinerAccumulator implements BiConsumer {
    private static final StringJoinerAccumulator instance = new StringJoinerAccumulator();

    private StringJoinerAccumulator() {}

    @Override
    public void accept(Object joiner, Object value) {
        ((StringJoiner)joiner).add((CharSequence)value);
    }

    public static BiConsumer lambdaFactory$() {
        return instance;
    }
}
