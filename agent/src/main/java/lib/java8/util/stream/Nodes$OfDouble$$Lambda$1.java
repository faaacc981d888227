/*
 * Adapts Nodes.OfDouble._lambda$truncate$105 to DoubleConsumer; the single shared instance
 * forwards each double value to that method unchanged.
 */
package lib.java8.util.stream;

import lib.java8.util.function.DoubleConsumer;

final class Nodes$OfDouble$$Lambda$1 implements DoubleConsumer {
    private static final Nodes$OfDouble$$Lambda$1 instance = new Nodes$OfDouble$$Lambda$1();

    private Nodes$OfDouble$$Lambda$1() {
    }

    @Override
    public void accept(double value) {
        Nodes.OfDouble._lambda$truncate$105(value);
    }

    public static DoubleConsumer lambdaFactory$() {
        return instance;
    }
}
