/*
 * Turns the finished long[] state into the result by handing the array to a Collectors helper; one
 * shared instance is reused.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class SummingLongFinisher implements Function {
    private static final SummingLongFinisher instance = new SummingLongFinisher();

    private SummingLongFinisher() {}

    @Override
    public Object apply(Object sum) {
        return Collectors._lambda$summingLong$27((long[])sum);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
