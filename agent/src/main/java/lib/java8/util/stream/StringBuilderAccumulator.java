/*
 * Appends each value to the StringBuilder state; the value is cast to CharSequence, so other types
 * throw ClassCastException, and a null value appends the text null.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;

final class StringBuilderAccumulator implements BiConsumer {
    private static final StringBuilderAccumulator instance = new StringBuilderAccumulator();

    private StringBuilderAccumulator() {}

    @Override
    public void accept(Object builder, Object value) {
        ((StringBuilder)builder).append((CharSequence)value);
    }

    public static BiConsumer lambdaFactory$() {
        return instance;
    }
}
