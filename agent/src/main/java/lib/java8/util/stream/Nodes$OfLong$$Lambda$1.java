/*
 * Adapts Nodes.OfLong._lambda$truncate$106 to LongConsumer; one shared instance passes each long
 * value to that static method unchanged.
 */
package lib.java8.util.stream;

import lib.java8.util.function.LongConsumer;

final class Nodes$OfLong$$Lambda$1 implements LongConsumer {
    private static final Nodes$OfLong$$Lambda$1 instance = new Nodes$OfLong$$Lambda$1();

    private Nodes$OfLong$$Lambda$1() {
    }

    @Override
    public void accept(long value) {
        Nodes.OfLong._lambda$truncate$106(value);
    }

    public static LongConsumer lambdaFactory$() {
        return instance;
    }
}
