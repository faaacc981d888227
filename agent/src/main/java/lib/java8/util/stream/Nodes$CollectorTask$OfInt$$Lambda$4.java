/*
 * Combines two int nodes into a Nodes.ConcNode.OfInt, left before right, through one shared
 * instance; its code matches Nodes$CollectorTask$OfInt$$Lambda$2.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Nodes$CollectorTask$OfInt$$Lambda$4 implements BinaryOperator {
    private static final Nodes$CollectorTask$OfInt$$Lambda$4 instance = new Nodes$CollectorTask$OfInt$$Lambda$4();

    private Nodes$CollectorTask$OfInt$$Lambda$4() {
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
