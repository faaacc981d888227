/*
 * Supplier closing over a BinaryOperator; every get passes that operator to
 * Collectors._lambda$reducing$48 and returns the result.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;
import lib.java8.util.function.Supplier;

final class Collectors$$Lambda$57 implements Supplier {
    private final BinaryOperator arg$1;

    private Collectors$$Lambda$57(BinaryOperator binaryOperator) {
        this.arg$1 = binaryOperator;
    }

    public Object get() {
        return Collectors._lambda$reducing$48(this.arg$1);
    }

    /**
     * Each call yields a separate instance holding the given operator.
     */
    public static Supplier lambdaFactory$(BinaryOperator binaryOperator) {
        return new Collectors$$Lambda$57(binaryOperator);
    }
}
