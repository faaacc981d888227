/*
 * Combines two int nodes into a Nodes.ConcNode.OfInt, keeping the left argument before the right,
 * through a single BinaryOperator instance that holds no state.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Nodes$CollectorTask$OfInt$$Lambda$2 implements BinaryOperator {
    private static final Nodes$CollectorTask$OfInt$$Lambda$2 instance = new Nodes$CollectorTask$OfInt$$Lambda$2();

    private Nodes$CollectorTask$OfInt$$Lambda$2() {
    }

    @Override
    public java.lang.Object apply(java.lang.Object left, java.lang.Object right) {
        // An argument that is not a Node.OfInt fails its cast with ClassCastException.
        return new Nodes.ConcNode.OfInt((Node.OfInt) left, (Node.OfInt) right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
