/*
 * Keeps a delimiter, prefix and suffix and, on every get call, passes all three to a Collectors
 * helper to build a new starting state, so each collection begins with its own joiner. Each
 * lambdaFactory$ call creates a new instance holding its three values.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class StringJoinerSupplier implements Supplier {
    private final CharSequence delimiter;
    private final CharSequence prefix;
    private final CharSequence suffix;

    private StringJoinerSupplier(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        this.delimiter = delimiter;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public Object get() {
        return Collectors._lambda$joining$12(delimiter, prefix, suffix);
    }

    public static Supplier lambdaFactory$(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        return new StringJoinerSupplier(delimiter, prefix, suffix);
    }
}
