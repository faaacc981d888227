/*
 * Turns the finished long[] state into the result by handing the array to a Collectors helper; a
 * non-long[] argument fails the cast.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class AveragingIntFinisher implements Function {
    private static final AveragingIntFinisher instance = new AveragingIntFinisher();

    private AveragingIntFinisher() {}

    @Override
    public Object apply(Object sum) {
        return Collectors._lambda$averagingInt$35((long[])sum);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
