/*
 * Produces the final value from a collected List by passing it to a Collectors helper; a non-List
 * argument throws ClassCastException.
 */
package lib.java8.util.stream;

import java.util.List;

import lib.java8.util.function.Function;

final class ListFinisher implements Function {
    private static final ListFinisher instance = new ListFinisher();

    private ListFinisher() {}

    @Override
    public Object apply(Object list) {
        return Collectors._lambda$toUnmodifiableList$7((List)list);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
