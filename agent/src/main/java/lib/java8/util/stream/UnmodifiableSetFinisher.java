/*
 * Produces the final value from a collected Set by passing it to a Collectors helper; a non-Set
 * argument throws ClassCastException, and one shared instance is reused.
 */
package lib.java8.util.stream;

import java.util.Set;

import lib.java8.util.function.Function;

final class UnmodifiableSetFinisher implements Function {
    private static final UnmodifiableSetFinisher instance = new UnmodifiableSetFinisher();

    private UnmodifiableSetFinisher() {}

    @Override
    public Object apply(Object set) {
        return Collectors._lambda$toUnmodifiableSet$10((Set)set);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
