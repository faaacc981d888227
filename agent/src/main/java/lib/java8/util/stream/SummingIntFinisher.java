/*
 * Turns the finished int[] state into the result by handing the array to a Collectors helper; one
 * shared instance is reused.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class SummingIntFinisher implements Function {
    private static final SummingIntFinisher instance = new SummingIntFinisher();

    private SummingIntFinisher() {}

    @Override
    public Object apply(Object sum) {
        return Collectors._lambda$summingInt$23((int[])sum);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
