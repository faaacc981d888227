/*
 * Turns the finished double[] state into the result by handing the array to a Collectors helper;
 * one shared instance is reused.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class SummingDoubleFinisher implements Function {
    private static final SummingDoubleFinisher instance = new SummingDoubleFinisher();

    private SummingDoubleFinisher() {}

    @Override
    public Object apply(Object sum) {
        return Collectors._lambda$summingDouble$31((double[])sum);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
