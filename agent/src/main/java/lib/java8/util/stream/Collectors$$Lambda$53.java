/*
 * BiConsumer holding one BinaryOperator; accept casts its first argument to Object[] and forwards
 * the operator, the array and the element to Collectors._lambda$reducing$44.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$53 implements BiConsumer {
    private final BinaryOperator arg$1;

    private Collectors$$Lambda$53(BinaryOperator binaryOperator) {
        this.arg$1 = binaryOperator;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$reducing$44(this.arg$1, (Object[]) obj, obj2);
    }

    /**
     * Each call allocates a fresh instance because the operator is captured.
     */
    public static BiConsumer lambdaFactory$(BinaryOperator binaryOperator) {
        return new Collectors$$Lambda$53(binaryOperator);
    }
}
