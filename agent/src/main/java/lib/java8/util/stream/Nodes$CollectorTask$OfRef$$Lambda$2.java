/*
 * Joins two reference nodes into a Nodes.ConcNode, left then right, through one shared instance.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Nodes$CollectorTask$OfRef$$Lambda$2 implements BinaryOperator {
    private static final Nodes$CollectorTask$OfRef$$Lambda$2 instance = new Nodes$CollectorTask$OfRef$$Lambda$2();

    private Nodes$CollectorTask$OfRef$$Lambda$2() {
    }

    @Override
    public java.lang.Object apply(java.lang.Object left, java.lang.Object right) {
        // The casts check only that each argument is a Node, not its element type.
        return new Nodes.ConcNode<>((Node) left, (Node) right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
