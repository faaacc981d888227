/*
 * BinaryOperator over two Object[] values that closes over another BinaryOperator and returns
 * Collectors._lambda$reducing$52 of it and both arrays.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$62 implements BinaryOperator {
    private final BinaryOperator arg$1;

    private Collectors$$Lambda$62(BinaryOperator binaryOperator) {
        this.arg$1 = binaryOperator;
    }

    public Object apply(Object obj, Object obj2) {
        return Collectors._lambda$reducing$52(this.arg$1, (Object[]) obj, (Object[]) obj2);
    }

    /**
     * Each call allocates a new instance holding the given operator.
     */
    public static BinaryOperator lambdaFactory$(BinaryOperator binaryOperator) {
        return new Collectors$$Lambda$62(binaryOperator);
    }
}
