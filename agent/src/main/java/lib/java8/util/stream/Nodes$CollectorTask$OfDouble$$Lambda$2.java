/*
 * Joins two double nodes into one Nodes.ConcNode.OfDouble, with the left argument first and the
 * right second, through a BinaryOperator that keeps no state.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Nodes$CollectorTask$OfDouble$$Lambda$2 implements BinaryOperator {
    private static final Nodes$CollectorTask$OfDouble$$Lambda$2 instance = new Nodes$CollectorTask$OfDouble$$Lambda$2();

    private Nodes$CollectorTask$OfDouble$$Lambda$2() {
    }

    @Override
    public java.lang.Object apply(java.lang.Object left, java.lang.Object right) {
        // Each cast throws ClassCastException if its argument is not a Node.OfDouble.
        return new Nodes.ConcNode.OfDouble((Node.OfDouble) left, (Node.OfDouble) right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
