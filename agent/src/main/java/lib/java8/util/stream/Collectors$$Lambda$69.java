/*
 * BiConsumer holding a BiConsumer and a Predicate; accept casts its first argument to
 * Collectors.Partition and passes the consumer, the predicate, the partition and the element to
 * Collectors._lambda$partitioningBy$64.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.Predicate;

final class Collectors$$Lambda$69 implements BiConsumer {
    private final BiConsumer arg$1;
    private final Predicate arg$2;

    private Collectors$$Lambda$69(BiConsumer biConsumer, Predicate predicate) {
        this.arg$1 = biConsumer;
        this.arg$2 = predicate;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$partitioningBy$64(this.arg$1, this.arg$2, (Collectors.Partition) obj, obj2);
    }

    /**
     * Each call wraps its two arguments in a new instance.
     */
    public static BiConsumer lambdaFactory$(BiConsumer biConsumer, Predicate predicate) {
        return new Collectors$$Lambda$69(biConsumer, predicate);
    }
}
