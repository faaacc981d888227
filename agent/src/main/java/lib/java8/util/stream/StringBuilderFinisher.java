package lib.java8.util.stream;

import lib.java8.util.function.Function;

/**
 * Turns the StringBuilder state into the final String with toString; lambdaFactory$ always returns
 * one shared instance.
 */
final class StringBuilderFinisher implements Function {
    private static final StringBuilderFinisher instance = new StringBuilderFinisher();

    private StringBuilderFinisher() {}

    @Override
    public Object apply(Object builder) {
        return ((StringBuilder)builder).toString();
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
