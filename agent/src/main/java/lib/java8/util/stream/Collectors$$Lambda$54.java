/*
 * BinaryOperator that closes over another BinaryOperator and combines two Object[] values by
 * returning Collectors._lambda$reducing$45 of the captured operator and both arrays.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$54 implements BinaryOperator {
    private final BinaryOperator arg$1;

    private Collectors$$Lambda$54(BinaryOperator binaryOperator) {
        this.arg$1 = binaryOperator;
    }

    public Object apply(Object obj, Object obj2) {
        return Collectors._lambda$reducing$45(this.arg$1, (Object[]) obj, (Object[]) obj2);
    }

    /**
     * A new instance per call, since it captures its argument.
     */
    public static BinaryOperator lambdaFactory$(BinaryOperator binaryOperator) {
        return new Collectors$$Lambda$54(binaryOperator);
    }
}
