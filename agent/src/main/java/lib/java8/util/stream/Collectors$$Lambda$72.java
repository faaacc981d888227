/*
 * Function that captures a Collector and, given a Collectors.Partition, returns
 * Collectors._lambda$partitioningBy$67 of the collector and the partition.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$72 implements Function {
    private final Collector arg$1;

    private Collectors$$Lambda$72(Collector collector) {
        this.arg$1 = collector;
    }

    public Object apply(Object obj) {
        return Collectors._lambda$partitioningBy$67(this.arg$1, (Collectors.Partition) obj);
    }

    /**
     * A new instance is built on each call.
     */
    public static Function lambdaFactory$(Collector collector) {
        return new Collectors$$Lambda$72(collector);
    }
}
