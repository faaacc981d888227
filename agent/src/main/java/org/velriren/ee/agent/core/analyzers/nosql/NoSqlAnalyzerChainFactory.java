/*
 * Builds the analyzer chain for NoSQL documents out of nine ChainedNoSqlAnalyzer links. Each link
 * either handles a document whose class it recognises or hands it to its successor. Three helper
 * analyzers are created once and shared by several links. The head guards input and catches errors
 * for the links behind it. The last link has no successor, so a document that no link recognises
 * yields an empty list.
 */
package org.velriren.ee.agent.core.analyzers.nosql;

import org.velriren.ee.agent.core.analyzers.nosql.protocol.BatchQueryAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.ChainedNoSqlAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.CommandDocumentAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.CommandProtocolAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.DeleteCommandAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.DeleteProtocolAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.EvalCommandAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.QueryProtocolAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.QueryValueCollector;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.RootTaintCollector;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.SafeNoSqlAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.UpdateProtocolAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.protocol.WriteCommandAnalyzer;

/**
 * Factory for NoSQL analyzer chain.
 */
class NoSqlAnalyzerChainFactory {

    /**
     * Each call creates new helper instances and a new chain, so separate chains share no helpers.
     */
    NoSqlDocumentAnalyzer buildChain() {
        QueryValueCollector queryCollector = new QueryValueCollector();
        EvalCommandAnalyzer evalCommandAnalyzer = new EvalCommandAnalyzer();
        RootTaintCollector rootTaintCollector = new RootTaintCollector();

        // Order matters here. WriteCommandAnalyzer precedes CommandProtocolAnalyzer because both
        // accept CommandProtocolImpl, and only the former also requires a non-null payload.
        // Documents that carry a payload must therefore reach it first.
        NoSqlDocumentAnalyzer chain = link(new SafeNoSqlAnalyzer(),
                new CommandDocumentAnalyzer(evalCommandAnalyzer, queryCollector, rootTaintCollector),
                new BatchQueryAnalyzer(queryCollector),
                new WriteCommandAnalyzer(queryCollector),
                new CommandProtocolAnalyzer(queryCollector, evalCommandAnalyzer),
                new DeleteCommandAnalyzer(queryCollector),
                new DeleteProtocolAnalyzer(queryCollector),
                new QueryProtocolAnalyzer(queryCollector),
                new UpdateProtocolAnalyzer(queryCollector)
                );

        return chain;
    }

    private NoSqlDocumentAnalyzer link(final ChainedNoSqlAnalyzer... analyzers) {
        return linkFrom(0, analyzers);
    }

    /**
     * Recursively gives each link the chain built from the following index as its successor. For
     * nine analyzers, 0 links to 1, and so on up to 7 linking to 8, while 8 keeps no successor.
     * The array must hold at least one element.
     */
    private NoSqlDocumentAnalyzer linkFrom(int i, final ChainedNoSqlAnalyzer... analyzers) {
        ChainedNoSqlAnalyzer analyzer = analyzers[i];
        if (i < analyzers.length - 1)
            analyzer.setNext(linkFrom(i + 1, analyzers));
        return analyzer;
    }
}
