/*
 * Merges two partial maps by giving a Collectors helper the stored value merger plus both maps,
 * cast to ConcurrentMap, so other map types throw ClassCastException. Each lambdaFactory$ call
 * builds a new instance around its merger.
 */
package lib.java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import lib.java8.util.function.BinaryOperator;

final class ConcurrentMapMerger implements BinaryOperator {
    private final BinaryOperator merger;

    private ConcurrentMapMerger(BinaryOperator merger) {
        this.merger = merger;
    }

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$mapMergerConcurrent$14(merger, (ConcurrentMap)left, (ConcurrentMap)right);
    }

    public static BinaryOperator lambdaFactory$(BinaryOperator merger) {
        return new ConcurrentMapMerger(merger);
    }
}
