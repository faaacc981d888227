/*
 * Turns the StringJoiner state into the final String by calling its toString; lambdaFactory$
 * always returns the same shared instance.
 */
package lib.java8.util.stream;

import lib.java8.util.StringJoiner;
import lib.java8.util.function.Function;

final class StringJoinerFinisher implements Function {
    private static final StringJoinerFinisher instance = new StringJoinerFinisher();

    private StringJoinerFinisher() {}

    @Override
    public Object apply(Object joiner) {
        return ((StringJoiner)joiner).toString();
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
