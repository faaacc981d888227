/*
 * Merges two partial Maps by giving a Collectors helper the stored value merger and both maps,
 * cast to Map. Each lambdaFactory$ call builds a new instance around its merger.
 */
package lib.java8.util.stream;

import java.util.Map;

import lib.java8.util.function.BinaryOperator;

final class MapMerger implements BinaryOperator {
    private final BinaryOperator merger;

    private MapMerger(BinaryOperator merger) {
        this.merger = merger;
    }

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$mapMerger$13(merger, (Map)left, (Map)right);
    }

    public static BinaryOperator lambdaFactory$(BinaryOperator merger) {
        return new MapMerger(merger);
    }
}
