/*
 * BinaryOperator that captures another BinaryOperator and combines two Collectors.Partition values
 * by returning Collectors._lambda$partitioningBy$65 of the operator and both partitions.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$70 implements BinaryOperator {
    private final BinaryOperator arg$1;

    private Collectors$$Lambda$70(BinaryOperator binaryOperator) {
        this.arg$1 = binaryOperator;
    }

    public Object apply(Object obj, Object obj2) {
        return Collectors._lambda$partitioningBy$65(this.arg$1, (Collectors.Partition) obj, (Collectors.Partition) obj2);
    }

    /**
     * Each call creates a new instance around the given operator.
     */
    public static BinaryOperator lambdaFactory$(BinaryOperator binaryOperator) {
        return new Collectors$$Lambda$70(binaryOperator);
    }
}
