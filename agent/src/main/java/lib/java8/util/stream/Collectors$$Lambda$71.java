/*
 * Supplier holding one Collector; get returns Collectors._lambda$partitioningBy$66 of that
 * collector.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class Collectors$$Lambda$71 implements Supplier {
    private final Collector arg$1;

    private Collectors$$Lambda$71(Collector collector) {
        this.arg$1 = collector;
    }

    public Object get() {
        return Collectors._lambda$partitioningBy$66(this.arg$1);
    }

    /**
     * A new instance per call, since the collector is captured.
     */
    public static Supplier lambdaFactory$(Collector collector) {
        return new Collectors$$Lambda$71(collector);
    }
}
